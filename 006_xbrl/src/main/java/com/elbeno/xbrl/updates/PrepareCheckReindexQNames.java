/*
 * Seeds the database with a small fixture for the QName hash repair in ReindexQNames. It creates
 * one namespace, a correctly hashed QName, two QNames whose md5 field is overwritten by
 * reflection, and three XMLFragments that reference them. Everything is saved and committed in one
 * transaction.
 */
package com.elbeno.xbrl.updates;

import com.elbeno.xbrl.pojo.Namespace;
import com.elbeno.xbrl.pojo.QName;
import com.elbeno.xbrl.pojo.XMLFragment;
import com.elbeno.xbrl.store.StorageService;

import java.lang.reflect.Field;
import java.util.Properties;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class PrepareCheckReindexQNames extends StorageService {
	private static Properties extraProperties = new Properties();

	public PrepareCheckReindexQNames() {
		super(null, extraProperties, false);
	}

	public static void main(String[] args) throws Throwable {
		PrepareCheckReindexQNames app=new PrepareCheckReindexQNames();
		app.run();
	}

	private void run() throws Throwable {
		SessionFactory sessionFactory = getDbUtil().getSessionFactory(null);
		Session session = sessionFactory.openSession();
		session.beginTransaction();
		
		Namespace namespace = new Namespace();
		namespace.setNamespace("nn");
		namespace.setPrefix("p");
		session.save(namespace);
		
		QName qGood = new QName();
		qGood.setName("aaa");
		qGood.setNamespace(namespace);
		session.save(qGood);

		// Shares its name and namespace with qGood but carries a forged hash, so the repair's
		// lookup by recomputed hash finds qGood for it and fBadMd5 gets repointed.
		QName qBadMd5 = new QName();
		qBadMd5.setName("aaa");
		qBadMd5.setNamespace(namespace);
		Field field = QName.class.getDeclaredField("md5");
		field.setAccessible(true);
		field.set(qBadMd5, "thisIsNotMD5");
		session.save(qBadMd5);

		// Its name has no correctly hashed twin in the namespace, so the repair takes the branch
		// that re-saves the row instead of merging it.
		QName qBadMd5too = new QName();
		qBadMd5too.setNamespace(namespace);
		qBadMd5too.setName("bbb");
		field.set(qBadMd5too, "thisIsBadMD5too");
		session.save(qBadMd5too);

		QName name = new QName();
		name.setNamespace(namespace);
		name.setName("name");
		session.save(name);

		XMLFragment fGood = new XMLFragment();
		fGood.setName(name);
		fGood.setValue(qGood);
		session.save(fGood);

		XMLFragment fBadMd5 = new XMLFragment();
		fBadMd5.setName(name);
		fBadMd5.setValue(qBadMd5);
		session.save(fBadMd5);
		
		XMLFragment fBadMd5too = new XMLFragment();
		fBadMd5too.setName(name);
		fBadMd5too.setValue(qBadMd5too);
		session.save(fBadMd5too);

		session.getTransaction().commit();
	}
}
