/*
 * Keeps a static registry of Worker objects keyed by role string and hands a piece of data to the
 * workers of one role until one yields a result. The static initializer gathers worker class names
 * from a system property, package annotations and a classpath text file, drops duplicates, then
 * creates each by reflection and files it under every role it reports. Each role's list stays
 * sorted by descending priority, so doWork tries higher-priority workers first. An optional
 * Supervisor can reject a result so the next accepting worker gets its turn.
 */
package com.elbeno.xbrl.resolvers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResolversPool {

	public static final String obtainCompanyNameFromInstanceRole = "http://www.reportingstandard.com/role/workers/obtainCompanyNameFromInstance";
	public static final String obtainConceptNameRole = "http://www.reportingstandard.com/role/workers/obtainConceptName";
	private final static Logger log = LogManager.getLogger(ResolversPool.class);
	/**
	 * Maps a role string to the workers for that role, highest priority first; only the static
	 * initializer fills it.
	 */
	private static Hashtable<String, Vector<Worker>> pool = new Hashtable<String, Vector<Worker>>();
	private static PriorityComparator priorityComparator = new PriorityComparator();

	private static void registerWorkerClass(Worker worker) {
		for (String s : worker.getRoles()) {
			Vector<Worker> v = pool.get(s);
			if (v == null) {
				v = new Vector<Worker>(2);
				pool.put(s, v);
			}
			v.add(worker);
			// Sorting after each add keeps the list in descending priority; Collections.sort is
			// stable, so workers with equal priority keep their registration order.
			Collections.sort(v, priorityComparator);
		}
	}

	public static String[] getRoles() {
		String[] s = new String[pool.keySet().size()];
		return pool.keySet().toArray(s);
	}

	/**
	 * Returns null when the role is unknown, when no worker accepts the data, or when the
	 * supervisor rejects every result; with no supervisor, the first accepting worker's result is
	 * returned even if it is null.
	 */
	public static Object doWork(final String role, Object data, Supervisor supervisor) {

		Vector<Worker> v = pool.get(role);
		if (v == null) {
			return null;
		}
		for (Worker worker : v) {
			if (worker.canDoTheWork(data)) {
				Object o = worker.doTheWork(data);
				if (supervisor != null) {
					if (supervisor.isOK(o)) {
						return o;
					}
				} else {
					return o;
				}
			}
		}
		return null;
	}

	static {
		// obtain worker class names from the system property
		{
			StringBuffer sb = new StringBuffer();
			// Records the names already queued, so a class named by several sources is created and
			// registered only once; property entries are compared untrimmed.
			HashSet<String> h = new HashSet<String>();
			String workers = System.getProperty("com.elbeno.xbrl.resolvers.workers", "");
			// The empty default, or empty entries such as in "a,,b", add nothing, because the
			// StringTokenizer below skips empty tokens between commas.
			String[] linesDetected = workers.split(",");
			for (String w : linesDetected) {
				if (h.contains(w)) {
					continue;
				}
				h.add(w);
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(w);
			}

			// and from the package
			{
				Package pack = Package.getPackage("com.elbeno.xbrl.resolvers.workers");
				if (pack != null) {
					for (Annotation worker : pack.getAnnotations()) {
						if (worker.annotationType().isAssignableFrom(com.elbeno.xbrl.resolvers.Worker.class)) {
							if (!h.contains(worker.getClass().getName())) {
								h.add(worker.getClass().getName());
								if (sb.length() > 0) {
									sb.append(",");
								}
								sb.append(worker.getClass().getName());
							}
						}
					}
				}
			}

			// and also from a resource file in the classpath
			{
				InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("com/elbeno/xbrl/resolvers/StaticWorkerClasses.txt");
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
							// File entries are trimmed before the duplicate check, unlike the
							// property entries.
							line = line.trim();
							if (h.contains(line)) {
								continue;
							}
							h.add(line);
							if (sb.length() > 0) {
								sb.append(",");
							}
							sb.append(line);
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

			// Splits the joined names again and creates one instance per name; a class that cannot
			// be found or instantiated is logged and skipped, so the rest still register.
			StringTokenizer st = new StringTokenizer(sb.toString(), ",");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				try {
					Worker worker = (Worker) Class.forName(token).newInstance();
					registerWorkerClass(worker);
				} catch (ClassNotFoundException e) {
					log.error(e.getMessage(), e);
				} catch (InstantiationException e) {
					log.error(e.getMessage(), e);
				} catch (IllegalAccessException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
	}

	private static class PriorityComparator implements Comparator<Worker> {

		public int compare(Worker o1, Worker o2) {
			// The arguments are swapped so higher values sort first, e.g. 101 before 100 before 0.
			return Float.compare(o2.getPriority(), o1.getPriority());
		}

	}

}
