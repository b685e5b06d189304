package com.elbeno.xbrl.xbrlq;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class QueryParser extends ArrayList<String> {

	private static final long serialVersionUID = 1710136543458475250L;
	private int nextIndex;
	
	/**
	 * Snapshot of the index for setPosition to restore later. Callers cannot read or change the
	 * value.
	 */
	public class Position {
		private int value;
	}
	
	public QueryParser(String query) {
		StringTokenizer tokenizer=new StringTokenizer(query);
		while (tokenizer.hasMoreTokens())
			this.add(tokenizer.nextToken());
		nextIndex= (size() > 0 ? 0 : -1);
	}

	/**
	 * returns the next token or null
	 * @return the next token or null
	 */
	public String peek() {
		if (nextIndex < 0)
			return null;
		if (nextIndex >= size())
			return null;
		String result=get(nextIndex);
		nextIndex++;
		return result;
	}

	/**
	 * true if peek will not return null
	 */
	public boolean hasNext() {
		return nextIndex >= 0 && remaining() > 0;
	}

	/**
	 * how many tokens left
	 * @return how many tokens left
	 */
	private int remaining() {
		int lastIndex=size();
		return  lastIndex - nextIndex;
	}

	/**
	 * saves the position in the query list
	 * @return the oldPosition of the index in the query
	 */
	public Position getPosition() {
		Position result=new Position();
		result.value=nextIndex;
		return result;
	}
	
	/**
	 * resets the last command
	 * @param newValue is the value to which the index should be established
	 */
	public void setPosition(Position newValue) {
		nextIndex=newValue.value;
	}

	/**
	 * search for the occurrence of the token you want to find
	 * @param token is the target
	 * @return the token found.
	 */
	public String searchToken(String[] token) {
		if (nextIndex < 0) return null;
		int lastIndex=size();
		int bestLocation=Integer.MAX_VALUE, testLocation;
		String result=null;
		// Each item is tried from the current index. The earliest match wins, and on a tie the
		// item listed first wins.
		for (String item : token) {
			for (testLocation=nextIndex; testLocation < lastIndex; testLocation++) {
				// Only the stored token is lowercased, so search items must be given in lower case
				// to match.
				if (item.equals(get(testLocation).toLowerCase())) {
					testLocation++;
					if (testLocation < bestLocation) {
						bestLocation=testLocation;
						result=item;
					}
					break;
				}
			}
		}
		if (result==null)
			return null;
		else {
			// The index ends up just past the matched token. It changes only when some item
			// matched.
			nextIndex=bestLocation;
			return result;
		}
	}

	public String[] searchTwoTokens(String[] token1, String[] token2) {
		int oldIndex=nextIndex;
		String firstArgument=searchToken(token1);
		if (firstArgument != null) {
			String secondArgument=searchToken(token2);
			if (secondArgument != null) {
				return new String[] {firstArgument, secondArgument};
			}
		}
		// The index is restored whenever either search fails, even if the first one matched.
		nextIndex=oldIndex;
		return null;
	}

	public String remainingString() {
		StringBuffer result=new StringBuffer();
		int size=size();
		// Starts one token back, so the result also holds the token peek returned last, with a
		// leading space.
		int x=nextIndex-1;
		for ( ; x < size; x++) {
			if (x >= nextIndex-1) result.append(' ');
			result.append(get(x));
		}
		return result.toString();
	}

	public String textBeforeTwoTokens(String[] before, String[] after) {
		StringBuffer temp=new StringBuffer();
		int oldPosition=nextIndex;
		if (searchTwoTokens(before,after) != null) {
			// Example with tokens [x, y, from, where], starting at 0: "from" and "where" leave the
			// index at 4. Subtracting 2 gives 2, so the text is "x y".
			nextIndex-=2;
			for (int x=oldPosition; x < nextIndex; x++) {
				if (x > oldPosition) temp.append(' ');
				temp.append(get(x));
			}
		} else { 
			// With no matching pair, every remaining token is returned and consumed.
			int size=size(); 
			for (int x=Math.max(oldPosition,0);x < size; x++) {
				if (x > oldPosition) temp.append(' ');
				temp.append(get(x));
				nextIndex=size;
			}
		}
		return temp.toString();
	}

}
