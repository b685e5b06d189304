/*
 * Repairs QName rows whose stored md5 no longer matches the hash of their name. The main thread
 * streams every row of qnames through a forward-only scroll on a stateless session and recomputes
 * each hash with TextTools.md5. Each mismatch is handed to a pool of 25 threads, and each task
 * opens its own session. A task looks for a row in the same namespace carrying the recomputed
 * hash. If one is found, node values pointing at the mismatched QName are moved to it and the
 * mismatched row is deleted; otherwise the mismatched QName is loaded and saved again.
 */
package com.elbeno.xbrl.updates;

import com.elbeno.xbrl.pojo.QName;
import com.elbeno.xbrl.store.StorageService;
import com.elbeno.xbrl.util.TextTools;

import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;

public class ReindexQNames extends StorageService {
	private static Properties extraProperties = new Properties();

	public ReindexQNames() {
		super(null, extraProperties, false);
	}

	public static void main(String[] args) throws HibernateException {
		final ReindexQNames app=new ReindexQNames();
		SessionFactory sessionFactory=app.getDbUtil().getSessionFactory(null);
		StatelessSession session = sessionFactory.openStatelessSession();
		final Query createSQLQuery = session.createSQLQuery(
				"select qname_id, md5, name, namespace_id from qnames")
				.addScalar("qname_id", LongType.INSTANCE)
				.addScalar("md5", StringType.INSTANCE)
				.addScalar("name", StringType.INSTANCE)
				.addScalar("namespace_id", LongType.INSTANCE)
				;
		ExecutorService executor = Executors.newFixedThreadPool(25);

		int i = 0;
		try {
			session.beginTransaction();
			// A fetch size of 10000 with forward-only scrolling keeps the full table out of
			// memory.
			ScrollableResults scroll = createSQLQuery.setFetchSize(10000)
					.scroll(ScrollMode.FORWARD_ONLY);
			try {
				while (scroll.next()) {
					System.out.println("Checked: "+i);
					final Number id = (Number) scroll.get(0);
					final String md5 = scroll.get(1).toString();
					Object name = scroll.get(2);
					// A null name is passed to TextTools.md5 as null rather than being skipped.
					final String newMd5 = TextTools.md5(name == null ? null : name
							.toString());
					if (!md5.equals(newMd5)) {
						final Number namespaceId=(Number)scroll.get(3);
						// Each task uses its own session, because the stateless session is still
						// scrolling on the main thread.
						executor.execute(new Runnable() {
							@Override
							public void run() {
								Session session=app.getDbUtil().getSessionFactory(null).openSession();
								final Query selectCorrect = session.createSQLQuery("select qname_id from qnames where md5 = :m and namespace_id = :n");
								session.beginTransaction();
								try {
									System.out.println("QName is wrong: "+id);
									Number correctId = (Number)selectCorrect.setString("m", newMd5)
											.setLong("n", namespaceId.longValue())
											.setMaxResults(1)
											.uniqueResult();
									session.getTransaction().commit();
									if(correctId!=null) {
										System.out.println("Good QName is: "+correctId);
										Query queryUpdate = session.createQuery("update XMLNode n set n.value = :good where n.value = :bad");
										Query queryDelete = session.createQuery("delete from QName where id = :bad");
										session.beginTransaction();
										try {
											// Values are repointed before the delete so that no
											// node is left referencing the removed QName; on
											// failure, both steps roll back together.
											int rows=queryUpdate.setLong("good", correctId.longValue()).setLong("bad", id.longValue()).executeUpdate();
											System.out.println(rows + " rows updated");
											rows=queryDelete.setLong("bad", id.longValue()).executeUpdate();
											System.out.println(rows + " row deleted");
											session.getTransaction().commit();
										} catch(HibernateException e) {
											e.printStackTrace();
											session.getTransaction().rollback();
										}
									} else {
										// No correctly hashed row exists in the namespace, so the
										// mismatched row itself is kept and re-saved.
										session.beginTransaction();
										try {
											QName q = (QName)session.get(QName.class, id.longValue());
											session.saveOrUpdate(q);
											session.getTransaction().commit();
											System.out.println("New is not used. Updated");
										} catch(HibernateException e) {
											System.err.println("cannot update qname: "+id);
											session.getTransaction().rollback();
										}
									}
								} finally {
									session.close();
								}
							}
						});
					}
					i++;
				}
			} finally {
				scroll.close();
			}
			session.getTransaction().commit();
		} finally {
			session.close();
		}
		// shutdown() only stops new submissions; repairs already queued keep running, and the JVM
		// exits once they finish.
		executor.shutdown();
	}
}
