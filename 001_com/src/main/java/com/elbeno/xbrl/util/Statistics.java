/*
 * Collects timing samples per key in a static table and renders a text report for each key.
 * addDetails appends a record numbered from 1 in arrival order. getReport sums the times, finds
 * the longest and shortest, and lists each record with a zero-based index.
 */
package com.elbeno.xbrl.util;

import java.util.Hashtable;
import java.util.Vector;

public class Statistics 
{
	private static Hashtable<String, Vector<LogDetails>> htStatisticsByKey = new Hashtable<>();
	
	public static class LogDetails
	{
		int cycle;
		long time;
		String extra;
	}
	
	public static void reset()
	{
		htStatisticsByKey.clear();
	}
	
	public static synchronized void addDetails(final String key, final long time, final String details)
	{
		Vector<LogDetails> vec = htStatisticsByKey.get(key);
		
		if (vec == null)
		{
			vec = new Vector<LogDetails>();
			
			htStatisticsByKey.put(key, vec);
		}
		
		LogDetails logDetails = new LogDetails();
		// The number comes from the current list length, so the first record for a key gets 1 and
		// the second gets 2.
		logDetails.cycle = vec.size()+1;
		logDetails.time = time;
		logDetails.extra = details;
		
		vec.add(logDetails);
	}
	
	public static synchronized String getReport(final String key) 
	{
		StringBuilder sb = new StringBuilder();
		
		Vector<LogDetails> vec = htStatisticsByKey.get(key);
		
		if (vec == null)
		{
			vec = new Vector<LogDetails>();
		}
		
		long totalRuns = 0;
		long maxRun = 0;
		// Starting at Long.MAX_VALUE lets the first sample set the minimum.
		long minRun = Long.MAX_VALUE;

		int maxIndex = 0;
		int minIndex = 0;
		
		int index = 0;
		
		for (LogDetails details : vec)
		{
			totalRuns += details.time;
			
			// Using >= and <= sends ties to the later sample: for times 5, 9, 9, 2 the longest
			// index is 2 and the shortest is 3.
			if (details.time >= maxRun)
			{
				maxRun = details.time;
				
				maxIndex = index;
			}
			if (details.time <= minRun)
			{
				minRun = details.time;

				minIndex = index;
			}
			
			index++;
		}
		
		sb.append("Statistics for key "+key+"\n");
		sb.append("Number of cycles: "+vec.size()+"\n");
		sb.append("Total time: "+TimeUtils.toTime(totalRuns)+"\n");
		sb.append("Longest cycle number: "+maxIndex+"\n");
		sb.append("Longest cycle time: "+TimeUtils.toTime(maxRun)+"\n");
		sb.append("Shortest cycle number: "+minIndex+"\n");
		sb.append("Shortest cycle time: "+TimeUtils.toTime(minRun)+"\n");
		sb.append("Cycle details:\n");
		index = 0;
		for (LogDetails details : vec)
		{
			sb.append("  Cycle Number: "+index+"\n");
			sb.append("    Time: "+TimeUtils.toTime(details.time)+"\n");
			sb.append("    Extra: "+details.extra+"\n");
			
			index++;
		}
		sb.append("Report end:\n");
		
		return sb.toString();
	}
}
