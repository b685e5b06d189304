/*
 * Maps a concept to a name using a table loaded once from the classpath resource
 * StaticConceptNames.txt. Each row gives a namespace, a taxonomy and a prefix. A request is a
 * String array of local name, namespace and taxonomy, and the result joins the prefix to the local
 * name. At priority 100 it comes before the taxonomy-prefix workers for the concept-name role.
 */
package com.elbeno.xbrl.resolvers.workers;

import com.elbeno.xbrl.resolvers.ResolversPool;
import com.elbeno.xbrl.resolvers.Worker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class StaticConceptName implements Worker {

	/**
	 * Keys are namespace and taxonomy joined by $$, values are prefixes; only the static
	 * initializer fills it.
	 */
	static Hashtable<String, String> htCodesToPrefixes = new Hashtable<String, String>();

	public StaticConceptName() {
	}

	public boolean canDoTheWork(Object data) {
		if (!(data instanceof String[])) {
			return false;
		}
		if (((String[]) data).length < 3) {
			return false;
		}
		String key = getKey(data);
		return htCodesToPrefixes.containsKey(key);
	}

	private static String getKey(Object data) {
		String[] data2 = (String[]) data;
		// Namespace "n" and taxonomy "t" give the key "n$$t"; the local name in slot 0 plays no
		// part.
		return data2[1] + "$$" + data2[2];
	}

	public Object doTheWork(Object data) {
		String[] data2 = (String[]) data;
		String key = getKey(data);
		// With prefix "p" stored under that key and local name "A", the result is "p_A".
		return htCodesToPrefixes.get(key) + "_" + data2[0];
	}

	public float getPriority() {
		return 100;
	}

	public String[] getRoles() {
		return new String[] { ResolversPool.obtainConceptNameRole };
	}

	static {

		InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("com/elbeno/xbrl/resolvers/workers/StaticConceptNames.txt");

		if (is != null) {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			try {
				String line;
				while ((line = br.readLine()) != null) {
					if (line.trim().startsWith("#")) {
						// comment
						continue;
					}
					if (line.length() == 0) {
						// empty line
						continue;
					}

					// Rows need at least three tab-separated cells and extra cells are ignored;
					// slot 0 of the key array is a filler because getKey never reads it.
					String[] cells = line.split("\t");
					if (cells.length < 3) {
						continue;
					}
					String[] t = new String[3];
					t[0] = "";
					t[1] = cells[0];
					t[2] = cells[1];
					String key = getKey(t);
					htCodesToPrefixes.put(key, cells[2]);
				}
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
