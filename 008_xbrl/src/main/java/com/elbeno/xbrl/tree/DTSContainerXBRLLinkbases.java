/*
 * Builds a set of linkbase containers from a stream of nodes. Each node is mapped to the linkbase
 * document that owns its fragment, and any container the model already holds for that document's
 * root is reused. The constructor only records state; readIter fills the set.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event.EventNode;
import com.elbeno.xbrl.comparator.Event.EventNodeXMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;

import java.util.Iterator;
import java.util.Vector;

public class DTSContainerXBRLLinkbases extends DTSContainerSet{
	
	
	private static final long serialVersionUID = 1641905396825231290L;
	
	
	private Vector<DTSTreeNode> parents;
	private DTSTreeModelI model;
	public DTSContainerXBRLLinkbases(String title,Iterator<EventNode> iter, Vector<DTSTreeNode> parents, DTSTreeModelI model) {
		super((title==null)?"Linkbases: ":title,iter);
		parents.add(this);
		this.parents=parents;
		this.model = model;
				
	}
	@Override
	protected void readIter() {
		while(this.iter.hasNext()){
			EventNode node = this.iter.next();
			XBRLLinkbase lb =(XBRLLinkbase)((EventNodeXMLFragment)node).getFragment().getParentDocument();		
						
			EventNode en = new EventNodeXMLFragment(lb.getDocumentRootNode());
			
			if(model.isRegistered(en)){					
					this.objects.add((DTSContainerXBRLLinkbase)model.getPathsTo(en)[0].getLastPathComponent());
			}else{		
				// Each new linkbase gets its own shallow copy of the ancestor path, which already
				// ends with this set.
				this.objects.add(new DTSContainerXBRLLinkbase("[Linkbase 2.2.11]: ",lb, (Vector<DTSTreeNode>)parents.clone(),model));
			}
		}
	}
	
	
}
