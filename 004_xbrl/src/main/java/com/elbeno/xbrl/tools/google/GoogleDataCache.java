/*
 * Prefetches spreadsheet cells in batches and serves them back to the thread that fetched them.
 * addToCache registers a new token under the current thread, queries each requested sheet's cells
 * in one batch request and stores the results by R1C1 reference. getCellEntry reads from that
 * store only while exactly one token is registered, and removeCacheToken drops a token once its
 * document is done.
 */
package com.elbeno.xbrl.tools.google;

import com.google.gdata.client.Service;
import com.google.gdata.data.ILink;
import com.google.gdata.data.batch.BatchOperationType;
import com.google.gdata.data.spreadsheet.CellEntry;
import com.google.gdata.data.spreadsheet.CellFeed;
import com.google.gdata.data.spreadsheet.SpreadsheetEntry;
import com.google.gdata.data.spreadsheet.WorksheetEntry;
import com.google.gdata.data.spreadsheet.WorksheetFeed;
import com.google.gdata.model.batch.BatchUtils;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per-thread cache of Google worksheet cell entries, keyed by cache token, sheet name and R1C1 reference,
 * to save service calls.
 */
public class GoogleDataCache {

	/**
	 * Maps token to sheet name to reference to entry; the map is created lazily per thread and set
	 * back to null once its last token is removed.
	 */
	private static ThreadLocal<Map<String, Map<String, Map<String, CellEntry>>>> threadCache = new ThreadLocal<Map<String, Map<String, Map<String, CellEntry>>>>();

	private static int tokenCounter = 0;

	/**
	 * Synchronized because the counter is static and shared by all threads; tokens run
	 * googleCache0, googleCache1 and so on.
	 */
	private static synchronized String getNewToken() {
		String id = "googleCache" + tokenCounter;
		tokenCounter++;

		return id;
	}

	/**
	 * Unknown tokens and threads without a cache are ignored.
	 */
	public static synchronized void removeCacheToken(String token) {
		Map<String, Map<String, Map<String, CellEntry>>> cache = threadCache.get();
		if(cache != null) {
			cache.remove(token);
			if(cache.size() == 0) {
				threadCache.set(null);
			}
		}
	}

	/**
	 * The token and its empty workbook map are registered before any service call. On an I/O or
	 * service failure the token is still returned with some or all sheets missing, and lookups
	 * into those sheets return null.
	 */
	public static synchronized String addToCache(Map<String, Set<GoogleSheetPoint>> sheets, SpreadsheetEntry gssheet) {
		String token = getNewToken();

		Map<String, Map<String, Map<String, CellEntry>>> cache = threadCache.get();

		if(cache == null) {
			cache = new HashMap<String, Map<String, Map<String, CellEntry>>>();
			threadCache.set(cache);
		}

		Map<String, Map<String, CellEntry>> workbook = new HashMap<String, Map<String, CellEntry>>();
		cache.put(token, workbook);

		Service service = gssheet.getService();

		try {
			WorksheetFeed wsFeed = service.getFeed(gssheet.getWorksheetFeedUrl(), WorksheetFeed.class);
			List<WorksheetEntry> wsList = wsFeed.getEntries();

			for(Map.Entry<String, Set<GoogleSheetPoint>> sheet : sheets.entrySet()) {
				String sheetname = sheet.getKey();
				WorksheetEntry ws = null;

				for(WorksheetEntry wst : wsList) {
					// Sheets are matched by exact plain-text title; a requested sheet with no
					// match gets no entry.
					if(wst.getTitle().getPlainText().equals(sheetname)) {
						ws = wst;
						break;
					}
				}

				if(ws != null) {
					Map<String, CellEntry> wsContainer = new HashMap<String, CellEntry>(sheet.getValue().size());
					workbook.put(sheetname, wsContainer);

					CellFeed cellBatch = new CellFeed();

					for(GoogleSheetPoint cell : sheet.getValue()) {
						// Points hold zero-based row and column while references are one-based:
						// row 0, column 2 gives R1C3. The reference also serves as the batch id,
						// so results are stored under the same key getCellEntry rebuilds.
						String reference = String.format("R%dC%d", cell.getRow() + 1, cell.getCol() + 1);
						CellEntry cellEntry = new CellEntry(cell.getRow(), cell.getCol(), reference);
						cellEntry.setId(String.format("%s/%s", ws.getCellFeedUrl().toString(), reference));
						BatchUtils.setBatchId(cellEntry, reference);
				        BatchUtils.setBatchOperationType(cellEntry, BatchOperationType.QUERY);
				        cellBatch.getEntries().add(cellEntry);
					}

	                // The sheet's cell feed is read to find its batch link, where the QUERY batch
	                // is posted.
	                CellFeed cellFeed = service.getFeed(ws.getCellFeedUrl(), CellFeed.class);

	                ILink batchLink = cellFeed.getLink("http://schemas.google.com/g/2005#batch", ILink.Type.ATOM);

	                CellFeed batchResultFeed = service.batch(new URL(batchLink.getHref()), cellBatch);
	                List<CellEntry> results = batchResultFeed.getEntries();
	                for(CellEntry entry : results) {
	                	String id = BatchUtils.getBatchId(entry);
	                	wsContainer.put(id, entry);
	                }
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ServiceException e) {
			e.printStackTrace();
		}

		return token;
	}

	public static CellEntry getCellEntry(GoogleSheetPoint cell) {
		Map<String, Map<String, Map<String, CellEntry>>> cache = threadCache.get();

		if(cache == null) {
			return null;
		}
		// Lookups only work with exactly one token on this thread. With two or more, the whole
		// thread cache is cleared and null returned, and later lookups on this thread keep
		// returning null until addToCache runs again.
		if(cache.size() > 1 || cache.size() == 0) {
			cache.clear();
			return null;
		}

		// use the only cached workbook
		String id = cache.keySet().iterator().next();

		Map<String, Map<String, CellEntry>> sheets = cache.get(id);
		if(sheets == null) {
			return null;
		}

		Map<String, CellEntry> sheet = sheets.get(cell.getSheetName());
		if(sheet == null) {
			return null;
		}

		// Rebuilt with the same one-based formula used when the batch ids were set.
		String reference = String.format("R%dC%d", cell.getRow() + 1, cell.getCol() + 1);

		return sheet.get(reference);
	}
}
