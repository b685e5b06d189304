/*
 * Brings the stored model of one schema into line with a freshly loaded in-memory taxonomy inside
 * a single database transaction. executeProcess opens its own session, generates the stored
 * taxonomy, then reconciles arcroles, roles, imports, linkbases and concepts in turn before
 * saving. Each reconcile step matches stored entries to in-memory ones by a key, drops stored
 * entries with no match and adds generated entries for unmatched in-memory ones. The relationship
 * helpers query through theSession, so they work only while executeProcess holds it open.
 */
package com.elbeno.xbrl.store.cmd;

import com.elbeno.xbrl.manage.DbUtil;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.pojo.XBRLArcroleType;
import com.elbeno.xbrl.pojo.XBRLConcept;
import com.elbeno.xbrl.pojo.XBRLImport;
import com.elbeno.xbrl.pojo.XBRLLinkbase;
import com.elbeno.xbrl.pojo.XBRLPojoGenerationException;
import com.elbeno.xbrl.pojo.XBRLPojoGenerator;
import com.elbeno.xbrl.pojo.XBRLRelationship;
import com.elbeno.xbrl.pojo.XBRLRoleType;
import com.elbeno.xbrl.store.StorageService;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.Session;

class FixProcess extends StorageService {
	private static final Logger log = LogManager.getLogger(FixProcess.class);
	/**
	 * Passed to the StorageService constructor. The static block sets Hibernate's hbm2ddl mode to
	 * update, so existing tables are altered to fit the mappings rather than recreated.
	 */
	private static Properties extraProperties = new Properties();
	/**
	 * Non-null only while executeProcess runs and reset to null in its finally block;
	 * doConceptRelationships depends on it.
	 */
	private Session theSession = null;
	
	static {
		extraProperties.setProperty("hibernate.hbm2ddl.auto", "update");
	}
	
	FixProcess() {
		super(null, extraProperties, false);
	}

	void executeProcess(URI entryPoint, XBRLTaxonomy theTaxonomy) {
		// Open the connection to the database
		log.debug("Creating database session");
		theSession = getDbUtil().getSessionFactory(null).openSession();
		// With COMMIT flush mode, the queries run by doConceptRelationships do not auto-flush
		// pending changes; the explicit flush before commit writes them.
		theSession.setFlushMode(FlushMode.COMMIT);
		DbUtil dbUtil = getDbUtil();
		XBRLPojoGenerator theTransformer = new XBRLPojoGenerator(dbUtil.getProperties());
		theTransformer.setSession(theSession, dbUtil.getDatabaseType());

		// Begin the transaction
		theSession.beginTransaction();

		// Any exception from generation or reconciliation sets this flag, and the finally block
		// then rolls back instead of committing.
		boolean bRollback = false;
		try {
			com.elbeno.xbrl.pojo.XBRLTaxonomy theStoredTaxonomy = theTransformer.generate(theTaxonomy);
			
			// These steps edit the collections of the taxonomy object returned by generate, so
			// generate must run first; saveOrUpdate persists the result only after all five have
			// finished.
			doArcroles(theStoredTaxonomy, theTaxonomy, theTransformer);
			doRoles(theStoredTaxonomy, theTaxonomy, theTransformer);
			doImports(theStoredTaxonomy, theTaxonomy, theTransformer);
			doLinkbases(theStoredTaxonomy, theTaxonomy, theTransformer);
			doConcepts(theStoredTaxonomy, theTaxonomy, theTransformer);
			
			theSession.saveOrUpdate(theStoredTaxonomy);
		} catch (HibernateException e) {
			log.error(e);
			bRollback = true;
		} catch (Exception e) {
			log.fatal("Exception " + e.getMessage() + " URI='" + entryPoint.toString() + "'", e);
			bRollback = true;
		} finally {
			try {
				// Commit the database changes, or roll them back after an error
				if (!bRollback) {
					theSession.flush();
					theSession.getTransaction().commit();
					theTransformer.clearSession(theSession, dbUtil.getDatabaseType());
				} else {
					theSession.getTransaction().rollback();
				}
			} finally {
				// Finally, close the connection to the database
				log.debug("Closing database session");
				// Runs even if commit or rollback throws, so the session is always closed and the
				// field cleared.
				theSession.close();
				theSession = null;
			}
		}
	}

	/**
	 * Stored arcroles are keyed by entry key but matched by URI, so a reverse URI-to-key map is
	 * built first. Example: stored {a→U1, b→U2} and memory holding U2 and U3 keep b, remove a and
	 * add U3 under its in-memory id. If two stored entries share a URI, only the last one mapped
	 * can match, so the other is removed.
	 */
	private void doArcroles(com.elbeno.xbrl.pojo.XBRLTaxonomy storedTaxonomy, XBRLTaxonomy memTaxonomy, XBRLPojoGenerator converter) throws XBRLPojoGenerationException {
		Map<String,XBRLArcroleType> existingArcroles = storedTaxonomy.getArcroles();
		Map<String,String> uriToEntry = new HashMap<String,String>();
		for(Map.Entry<String,XBRLArcroleType> entry: existingArcroles.entrySet()) {
			uriToEntry.put(entry.getValue().getUri(), entry.getKey());
		}
		Map<String,XBRLArcroleType> addedArcroles = new HashMap<String,XBRLArcroleType>();
		Set<String> oldArcroles = new HashSet<String>(existingArcroles.keySet());
		for (Iterator<com.elbeno.xbrl.om.taxonomy.XBRLArcroleType> iter =  memTaxonomy.getArcroleTypes(); iter.hasNext(); ) {
			com.elbeno.xbrl.om.taxonomy.XBRLArcroleType omArcrole = iter.next();
			String entry = uriToEntry.get(omArcrole.getRoleAndArcroleURI());
			if (entry != null) {
				oldArcroles.remove(entry);
			} else {
				XBRLArcroleType pojoArcrole = converter.generate(omArcrole);
				addedArcroles.put(omArcrole.getId(), pojoArcrole);
			}
		}
		for(String arcrole: oldArcroles) {
			existingArcroles.remove(arcrole);
		}
		existingArcroles.putAll(addedArcroles);
	}

	/**
	 * Same reconciliation as doArcroles applied to role types: match by role URI, remove unmatched
	 * stored entries, add generated ones keyed by in-memory id.
	 */
	private void doRoles(com.elbeno.xbrl.pojo.XBRLTaxonomy storedTaxonomy, XBRLTaxonomy memTaxonomy, XBRLPojoGenerator converter) throws XBRLPojoGenerationException {
		Map<String,XBRLRoleType> existingRoles = storedTaxonomy.getRoles();
		Map<String,String> uriToEntry = new HashMap<String,String>();
		for(Map.Entry<String,XBRLRoleType> entry: existingRoles.entrySet()) {
			uriToEntry.put(entry.getValue().getUri(), entry.getKey());
		}
		Map<String,XBRLRoleType> addedRoles = new HashMap<String,XBRLRoleType>();
		Set<String> oldRoles = new HashSet<String>(existingRoles.keySet());
		for (Iterator<com.elbeno.xbrl.om.taxonomy.XBRLRoleType> iter =  memTaxonomy.getRoleTypes(); iter.hasNext(); ) {
			com.elbeno.xbrl.om.taxonomy.XBRLRoleType omRole = iter.next();
			String entry = uriToEntry.get(omRole.getRoleAndArcroleURI());
			if (entry != null) {
				oldRoles.remove(entry);
			} else {
				XBRLRoleType pojoRole = converter.generate(omRole);
				addedRoles.put(omRole.getId(), pojoRole);
			}
		}
		for(String role: oldRoles) {
			existingRoles.remove(role);
		}
		existingRoles.putAll(addedRoles);
	}

	/**
	 * Imports are matched on the target namespace of the imported content. toRemove starts with
	 * every stored import, and each match is struck off it.
	 */
	private void doImports(com.elbeno.xbrl.pojo.XBRLTaxonomy storedTaxonomy, XBRLTaxonomy memTaxonomy, XBRLPojoGenerator converter) throws XBRLPojoGenerationException {
		Set<XBRLImport> existingImports = storedTaxonomy.getImports();
		
		Map<String,XBRLImport> uriToExisting = new HashMap<String,XBRLImport>();
		for(XBRLImport xbrlImport : existingImports) {
			uriToExisting.put(xbrlImport.getContent().getNamespace().getNamespace(), xbrlImport);
		}
		Collection<XBRLImport> toAdd = new LinkedList<XBRLImport>();
		Collection<XBRLImport> toRemove = new LinkedList<XBRLImport>(existingImports);
		for (Iterator<com.elbeno.xbrl.om.taxonomy.XBRLImport> iter =  memTaxonomy.getImports(); iter.hasNext(); ) {
			com.elbeno.xbrl.om.taxonomy.XBRLImport memImport = iter.next();
			XBRLImport existing = uriToExisting.get(memImport.getContent().getTargetNamespace());
			if (existing != null) {
				toRemove.remove(existing);
			} else {
				toAdd.add(converter.generate(memImport));
			}
		}
		// Removal runs before addition, so nothing just added can be removed again in this step.
		existingImports.removeAll(toRemove);
		existingImports.addAll(toAdd);
	}

	/**
	 * Matching is exact string equality between the stored URI and the in-memory document URI, so
	 * a URI written in another form counts as new: the old linkbase is removed and a generated one
	 * added.
	 */
	private void doLinkbases(com.elbeno.xbrl.pojo.XBRLTaxonomy storedTaxonomy, XBRLTaxonomy memTaxonomy, XBRLPojoGenerator converter) throws XBRLPojoGenerationException {
		Set<XBRLLinkbase> existingLinkbases = storedTaxonomy.getLinkbases();
		
		Map<String,XBRLLinkbase> uriToExisting = new HashMap<String,XBRLLinkbase>();
		for(XBRLLinkbase xbrlLinkbase : existingLinkbases) {
			uriToExisting.put(xbrlLinkbase.getURI(), xbrlLinkbase);
		}
		Collection<XBRLLinkbase> toAdd = new LinkedList<XBRLLinkbase>();
		Collection<XBRLLinkbase> toRemove = new LinkedList<XBRLLinkbase>();
		toRemove.addAll(existingLinkbases);

		for (Iterator<com.elbeno.xbrl.om.exLinks.XBRLLinkbase> iter = memTaxonomy.getLinkbases(); iter.hasNext(); ) {
			com.elbeno.xbrl.om.exLinks.XBRLLinkbase memLinkbase = iter.next();
			String theURI = memLinkbase.getDocumentURI().toString(); 
			if (!uriToExisting.keySet().contains(theURI)) {
				toAdd.add(converter.generate(memLinkbase));
			} else {
				XBRLLinkbase existing = uriToExisting.get(theURI);
				if (existing != null) {
					toRemove.remove(existing);
				}
			}
		}
		existingLinkbases.removeAll(toRemove);
		existingLinkbases.addAll(toAdd);
	}

	/**
	 * Concepts are matched by name, the existing map key. Matched concepts keep their stored
	 * object and have their relationships refreshed. Unmatched in-memory items and tuples are
	 * generated and keyed by name. Other definitions are ignored.
	 */
	private void doConcepts(com.elbeno.xbrl.pojo.XBRLTaxonomy storedTaxonomy, XBRLTaxonomy memTaxonomy, XBRLPojoGenerator converter) throws XBRLPojoGenerationException {
		Map<String,XBRLConcept> existingConcepts = storedTaxonomy.getConcepts();
		
		// A working copy. Matched names are removed from it, so what remains at the end is the
		// stored concepts with no in-memory counterpart.
		Map<String,XBRLConcept> uriToExisting = new HashMap<String,XBRLConcept>();
		uriToExisting.putAll(existingConcepts);

		Map<String,XBRLConcept> addedConcepts = new HashMap<String,XBRLConcept>();
		for (Iterator<XMLElementDefinition> iter = memTaxonomy.getConcepts(); iter.hasNext(); ) {
			XMLElementDefinition concept = iter.next();
			String conceptName = concept.getName();
			if (uriToExisting.keySet().contains(conceptName)) {
				XBRLConcept existing = uriToExisting.remove(conceptName);
				// The matched concept keeps its stored object, and only its relationship sets are
				// topped up from the database.
				doConceptRelationships(existing);
			}
			else if (concept instanceof XBRLItem) {
				XBRLItem xbrlItem = (XBRLItem)concept;
				addedConcepts.put(conceptName, converter.generate(xbrlItem));
			}
			else if (concept instanceof XBRLTuple) {
				XBRLTuple xbrlTuple = (XBRLTuple)concept;
				addedConcepts.put(conceptName, converter.generate(xbrlTuple));
			}
		}
		// Each name still in the working copy had no in-memory concept and is dropped from the
		// stored map.
		for(String arcrole: uriToExisting.keySet()) {
			existingConcepts.remove(arcrole);
		}
		existingConcepts.putAll(addedConcepts);
	}

	/**
	 * Runs two queries, one for relationships whose to side is this concept and one for those
	 * whose from side is, and merges the results into the concept's matching sets. Nothing is ever
	 * removed from those sets.
	 */
	private void doConceptRelationships(XBRLConcept concept) {
		List<XBRLRelationship> rels1 = (List<XBRLRelationship>)theSession.createQuery("from XBRLRelationship r where r.to = :t").
				setParameter("t", concept).
				list();
		checkRelationships(concept.getTo(), rels1);
		List<XBRLRelationship> rels2 = (List<XBRLRelationship>)theSession.createQuery("from XBRLRelationship r where r.from = :f").
				setParameter("f", concept).
				list();
		checkRelationships(concept.getFrom(), rels2);
	}

	/**
	 * Adds only relationships not already present, as judged by their equals and hashCode, and
	 * duplicates within newRels collapse in the HashSet. Example: existing {r1} with newRels [r1,
	 * r2, r2] becomes {r1, r2}.
	 */
	private void checkRelationships(Set<XBRLRelationship> existingRelationships, List<XBRLRelationship> newRels) {
		Set<XBRLRelationship> set = new HashSet<XBRLRelationship>(newRels);
		set.removeAll(existingRelationships);
		existingRelationships.addAll(set);
	}
}
