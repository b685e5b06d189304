package com.elbeno.xbrl.versioning;

import com.elbeno.xbrl.comparator.Event;
import com.elbeno.xbrl.comparator.Path;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.namespace.QName;

/**
 * For one concept of the from DTS, records which assignments, actions and events reference it, and
 * resolves its counterpart in the to DTS.
 */
public class ConceptActivityReport
{

	/**
	 * Assignments where the concept has played a role
	 */
	private HashSet<Assignment>					hsAssignments		= new HashSet<Assignment>();

	/**
	 * Actions where the concept has played a role
	 */
	private Hashtable<Assignment, HashSet<Action>>	hsActions		= new Hashtable<Assignment, HashSet<Action>>();

	/**
	 * Events where the concept has played a role, per action
	 */
	private Hashtable<Action, HashSet<Event>>		hsEvents		= new Hashtable<Action, HashSet<Event>>();

	private XMLElementDefinition					oldConcept		= null;

	private XMLElementDefinition					newConcept		= null;

	public static final int							MIGRATION_OK			= 0;

	public static final int							MIGRATION_NOT_POSSIBLE	= 1;

	public static final int							MIGRATION_WITH_WARNINGS	= 2;

	public ConceptActivityReport(QName oldConceptID, VlVersioningProcessor versioningProcessor)
	{
		for (Action action : versioningProcessor.getActions())
		{
			Iterator<EventGroup> itEg = action.getEventGroups();
			while (itEg.hasNext())
			{
				EventGroup eventGroup = itEg.next();
				Iterator<Path> itP = eventGroup.iterator();
				while (itP.hasNext())
				{
					Path path = itP.next();
					for (Event event : path)
					{

						// Both ends of every event must be EventNodeXMLFragment, or the cast
						// throws ClassCastException. Only a match on the from end sets oldConcept.
						if (isRelatedTo(oldConceptID, ((Event.EventNodeXMLFragment) event.getFrom()).getFragment()))
						{
							this.oldConcept = (XMLElementDefinition) ((Event.EventNodeXMLFragment) event.getFrom()).getFragment();
							collectData(versioningProcessor, action, event);
						}
						else
						{
							// The to end is tested only when the from end does not match.
							if (isRelatedTo(oldConceptID, ((Event.EventNodeXMLFragment) event.getTo()).getFragment()))
							{
								collectData(versioningProcessor, action, event);
							}
						}
					}
				}
			}
		}
		// No event carried the concept's definition on its from end, so look it up by QName in the
		// from DTS.
		if (this.oldConcept == null)
		{
			this.oldConcept = versioningProcessor.getComparator().getFromDTS().getConcept(oldConceptID);
		}
		// newConcept is still null at this point, so this runs whenever the old concept was
		// resolved.
		if (this.oldConcept != null && this.newConcept == null)

		{
			this.newConcept = versioningProcessor.getComparator().getConceptMapper().getPairOf(this.oldConcept);
			if (this.newConcept == null)
			{
				// fall back to the mapped namespace, or the same one, with the same local name
				String uri = versioningProcessor.getComparator().getNamespaceMapper().getPairOf(oldConceptID.getNamespaceURI());
				if (uri == null)
				{
					uri = oldConceptID.getNamespaceURI();
				}
				this.newConcept = versioningProcessor.getComparator().getToDTS().getConcept(new QName(uri, oldConceptID.getLocalPart()));
			}
		}
	}

	/**
	 * Files the action and event under every assignment that holds this action. Actions are
	 * compared with equals, which Action does not override, so this is identity. The flag only
	 * stops the scan within the current assignment.
	 */
	private void collectData(VlVersioningProcessor versioningProcessor, Action action, Event event)
	{
		//recover the assignment owning the action that references the concept
		Iterator<Assignment> itAssignments = versioningProcessor.getAssignments().iterator();
		boolean hasBeenFound;
		while (itAssignments.hasNext())
		{
			Assignment assignment = itAssignments.next();
			Iterator<Action> itActions = assignment.getActions();
			hasBeenFound = false;
			while (!hasBeenFound && itActions.hasNext())
			{
				Action action2 = itActions.next();
				//test whether the working action is an action of the assignment
				if (action2.equals(action))
				{
					this.hsAssignments.add(assignment);
					HashSet<Action> hs = this.hsActions.get(assignment);
					if (hs == null)
					{
						hs = new HashSet<Action>();
						this.hsActions.put(assignment, hs);
					}
					hs.add(action);
					HashSet<Event> hs2 = this.hsEvents.get(action);
					if (hs2 == null)
					{
						hs2 = new HashSet<Event>();
						hsEvents.put(action, hs2);
					}
					hs2.add(event);
					hasBeenFound = true;
				}
			}
		}

	}

	/**
	 * @param oldConceptID the qname for the old concept
	 * @param xmlFragment one end of path referencing the concept
	 * @return true if the fragment is the definition of the concept looked for
	 */
	private static boolean isRelatedTo(QName oldConceptID, XMLFragment xmlFragment)
	{
		if (xmlFragment == null)
		{
			return false;
		}
		if (xmlFragment instanceof XMLElementDefinition)
		{
			XMLElementDefinition element = (XMLElementDefinition) xmlFragment;
			if (element.getQName().equals(oldConceptID))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @return status of migration
	 */
	public int migrationPossibilities()
	{
		// Returns at the first blocking event; warning events are only noted, so a blocking event
		// takes precedence whatever the HashSet order.
		boolean hasWarnings = false;
		Iterator<Assignment> itA = this.hsAssignments.iterator();
		while (itA.hasNext())
		{
			Assignment assignment = itA.next();
			Iterator<Action> itAct = this.hsActions.get(assignment).iterator();
			while (itAct.hasNext())
			{
				Action action = itAct.next();
				Iterator<Event> itE = this.hsEvents.get(action).iterator();
				while (itE.hasNext())
				{
					Event event = itE.next();
					if (event.getType() == Event.EV_CONCEPT_DELETE)
					{
						return MIGRATION_NOT_POSSIBLE;
					}
					if (event.getType() == Event.EV_ABSTRACT)
					{
						return MIGRATION_NOT_POSSIBLE;
					}
					if (event.getType() == Event.EV_BALANCE)
					{
						hasWarnings = true;
					}
					if (event.getType() == Event.EV_CONCEPT_TYPE)
					{
						hasWarnings = true;
					}
				}
			}
		}
		return hasWarnings ? MIGRATION_WITH_WARNINGS : MIGRATION_OK;
	}

	public XMLElementDefinition getNewConcept()
	{
		return this.newConcept;
	}

	public Iterator<Assignment> getAssignments()
	{
		return this.hsAssignments.iterator();
	}

	/**
	 * Throws NullPointerException for an assignment that was never collected.
	 */
	public Iterator<Action> getActions(Assignment assignment)
	{
		return this.hsActions.get(assignment).iterator();
	}

	/**
	 * Throws NullPointerException for an action that was never collected.
	 */
	public Iterator<Event> getEvents(Action action)
	{
		return this.hsEvents.get(action).iterator();
	}
}
