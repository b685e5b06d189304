package com.elbeno.xbrl.comparator;

import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLRelationshipsChainLink;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.Type;

/**
 * Esta classe compara 2 fragmentos XBRL para ver se eles são equivalentes. Geralmente estes fragmentos são
 * elementos (objetos XMLElementDefinition), ou resources (objetos XBRLResource). Mas também podem ser
 * relacionamentos (objetos XBRLRelationship) ou qualquer outro fragmento (objetos XMLFragment).
 * <p/>
 * Os fragmentos são ordenados usando duas identificações. A identificação de correspondência
 * (<code>getCorrespondenceID</code>) encontra objetos similares em arquivos diferentes. O
 * <code>equals</code> é baseado nesta classificação. A segunda classificação é a identificação
 * (<code>getIdentificationID</code>), e indica a ordem em que os fragmentos deverão ser classificados.
 * O <code>compareTo</code> é baseado nesta segunda ordenação, a
 * <code>hashCode</code> em baseada na segunda classificação.
 */
public class XBRLFragmentWrapper implements Comparable<XBRLFragmentWrapper> {

    /**
     * The wrapped event node. XMLFragmentIterator hands it back unchanged.
     */
    protected Event.EventNode item;

    /**
     * Classe auxiliar que mapeia as strings de identificação de correspondência, tornando as fáceis de serem
     * comparadas.
     */
    class ClsCorrespondenceId {
        private Vector<String> vTokensCorrespondenceId;

        ClsCorrespondenceId() {
            vTokensCorrespondenceId = new Vector<String>();
        }

        /**
         * Returns the position of the string, appending it the first time it is seen. Repeated
         * strings keep their first index: "a", "b", "a" map to 0, 1, 0. Lookup is a linear scan of
         * the vector.
         */
        int getCorrespondenceIdIndex(String strCorrespondenceId) {
            int iIndice = vTokensCorrespondenceId.indexOf(strCorrespondenceId);
            if (iIndice == -1) {
                vTokensCorrespondenceId.add(strCorrespondenceId);
                iIndice = vTokensCorrespondenceId.size() - 1;
            }
            return iIndice;
        }

        /**
         * Valid only for indexes returned by getCorrespondenceIdIndex on this same instance.
         */
        String getCorrespondenceIdValue(int iCorrespondenceId) {
            return vTokensCorrespondenceId.get(iCorrespondenceId);
        }
    }

    /**
     * Identificação de correspondência. Usada para dizer quando um fragmento é (esperado que seja) o mesmo
     * em dois arquivos diferentes.
     */
    private int[] correspondenceId;

    /**
     * Mapeamento de texto usado durante a manipulação de identificadores de correspondência na comparação
     * XBRL.
     */
    protected XBRLFragmentWrapper.ClsCorrespondenceId clsCorrespondenceId;

    /**
     * Identificação. Usada, em linhas gerais, para "ordenar" e determinar a ordem em que os fragmentos serão
     * processados no algoritmo de processamento.
     */
    private String identificationId;

    /**
     * Construir um container para um fragmento XBRL.
     *
     * @param item fragmento XBRL
     * @param dtsComparator comparador com informações sobre o mapeamento dos elementos entre os arquivos
     *            que está sendo comparados. Se o valor for nulo nenhum mapeamento será realizado e a
     *            comparação será só nos nomes dos elementos, assim, a identificação de correspondência não
     *            será prática.
     */
    public XBRLFragmentWrapper(Event.EventNode item, DTSComparator dtsComparator) {
        this.clsCorrespondenceId = new XBRLFragmentWrapper.ClsCorrespondenceId();
        this.item = item;
        // Each wrapper builds its own token map, so the ints in correspondenceId mean something
        // only through this wrapper's clsCorrespondenceId. A new empty set starts the cycle
        // detection.
        correspondenceId = getCorrespondenceID(item, dtsComparator, new HashSet<Event.EventNode>(),
                clsCorrespondenceId);
        // Any item that is not an EventNodeXMLFragment is cast to EventNodeXBRLAttribute, so any
        // other EventNode kind fails here with a ClassCastException.
        if (item instanceof Event.EventNodeXMLFragment) {
            identificationId = getIdentificationID(((Event.EventNodeXMLFragment) item).getFragment());
        } else {
            identificationId = getAttributeIdentificationID(((Event.EventNodeXBRLAttribute) item).getAttribute());
        }
    }

    /*
     * Implementação do método de igualdade. Não há restrição de que (hashCode() == hashCode()) implique
     * equals(), mas as chances de acontecer são muito pequenas (logo, o algoritmo não vai conseguir
     * comparar pela chave)
     */
    public boolean equals(Object item) {
        if (item instanceof XBRLFragmentWrapper) {
            XBRLFragmentWrapper wrapper = (XBRLFragmentWrapper) item;
            // Two wrappers are equal when any one correspondence string of this wrapper equals any
            // one of the other's. Strings are compared rather than indexes because each wrapper
            // numbers its strings on its own: "{ns}a" may be 0 here and 3 there. An empty array,
            // as returned on a detected cycle, never matches anything.
            for (int i = 0; i < this.correspondenceId.length; i++) {
                for (int j = 0; j < wrapper.correspondenceId.length; j++) {
                    if (clsCorrespondenceId.getCorrespondenceIdValue(correspondenceId[i]).equals(
                            wrapper.clsCorrespondenceId.getCorrespondenceIdValue(wrapper.correspondenceId[j]))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Implementação especial do método de comparação pela identificação. A ordem natural e não sobrecarregada
     * do componente é pela identificação.
     */
    public int compareTo(XBRLFragmentWrapper wrapper) {
        // Ordering and hashing use only identificationId, which is built independently of the
        // correspondence strings that equals relies on.
        return identificationId.compareTo(wrapper.identificationId);
    }

    /**
     * Gerar um hash para este fragmento. Como a comparação por correspondência é mais cara, um hash baseado na
     * ordenação por identificação (confiando que é a mesma coisa). Desta forma podemos calcular os fragmentos
     * comuns em ambos os arquivos sem recalcular a identificação de processamento (essa só será calculada para
     * componentes que possuírem a mesma chave).
     */
    public int hashCode() {
        return identificationId.hashCode();
    }

    public static String getItemShortName(Object item) {
        if ((item instanceof Event.EventNodeXMLFragment)
                && (((Event.EventNodeXMLFragment) item).object() instanceof XMLElementDefinition)) {
            XMLElementDefinition frag = (XMLElementDefinition) ((Event.EventNodeXMLFragment) item).getFragment();

            QName qn = frag.getQName();
            String p = qn.getPrefix();
            // With no prefix, the namespace URI is shown in braces instead.
            if ("".equals(p)) {
                return (frag instanceof XBRLItem ? "Item: " : "Tuple: ")
                        + '{' + qn.getNamespaceURI() + '}' + qn.getLocalPart();
            }
            return (frag instanceof XBRLItem ? "Item: " : "Tuple: ")
                    + p + ':' + qn.getLocalPart();
        } else if ((item instanceof Event.EventNodeXMLFragment)
                && (((Event.EventNodeXMLFragment) item).object() instanceof XBRLRelationship)) {
            XBRLRelationship relationship = (XBRLRelationship) ((Event.EventNodeXMLFragment) item).getFragment();
            StringBuffer sb = new StringBuffer();
            sb.append("Relationship: (");
            sb.append(relationship.getFromTxt());
            sb.append(") to (");
            sb.append(relationship.getToTxt());
            sb.append(") ");
            String type = relationship.getArcroleType().getRoleAndArcroleURI();
            // Standard XBRL 2003 arcroles are shortened to their last part, so
            // ".../arcrole/parent-child" becomes "parent-child".
            if (type.startsWith("http://www.xbrl.org/2003/arcrole/")) {
                type = type.substring("http://www.xbrl.org/2003/arcrole/".length());
            }
            sb.append(type);
            return sb.toString();
        } else if ((item instanceof Event.EventNodeXMLFragment)
                && (((Event.EventNodeXMLFragment) item).object() instanceof XBRLResource)) {
            XBRLResource resource = (XBRLResource) ((Event.EventNodeXMLFragment) item).getFragment();
            if (resource.isSimpleType()) {
                return "Resource: Value is \"" + resource.getStringValue() + '\"';
            }
            return "Resource: Content is \"" + resource.toString() + '\"';
        } else if ((item instanceof Event.EventNodeXBRLAttribute)
                && (((Event.EventNodeXBRLAttribute) item).object() instanceof XBRLAttribute)) {
            XBRLAttribute attribute = ((Event.EventNodeXBRLAttribute) item).getAttribute();
            StringBuffer sb = new StringBuffer();
            sb.append("Attribute: ");
            if (!"".equals(attribute.getNodeName().getPrefix())) {
                sb.append(attribute.getNodeName().getPrefix());
                sb.append(':');
            }
            sb.append(attribute.getNodeName().getLocalPart());
            sb.append('=');
            sb.append(attribute.getStringValue());
            return sb.toString();
        } else if ((item instanceof Event.EventNodeXMLFragment)
                && (((Event.EventNodeXMLFragment) item).object() instanceof XMLFragment)) {
            QName qn = ((Event.EventNodeXMLFragment) item).getFragment().getNodeName();
            String p = qn.getPrefix();
            if ("".equals(p)) {
                return "XML Fragment: " + qn.getLocalPart();
            }
            return "XML Fragment: " + p + ':' + qn.getLocalPart();
        } else if (item instanceof XBRLRelationshipsChainLink) {
            return "Set of " + ((XBRLRelationshipsChainLink) item).size()
                    + " relationship(s) at position " + ((XBRLRelationshipsChainLink) item).getIndex() + " of the set";
        }
        // Any other object yields "foo", and null yields "null".
        return (item == null ? "null" : "foo");
    }

    /**
     * Return the identification id for this fragment.
     *
     * @return a string that identify the XML fragment
     */
    public String getIdentificationID() {
        return identificationId;
    }

    /**
     * Return the correspondence id for this fragment.
     *
     * @return the correspondence id for this fragment
     * @see #getCorrespondenceID
     */
    public int[] getCorrespondenceID() {
        // The array itself is returned. Its values are indexes into this wrapper's
        // clsCorrespondenceId.
        return correspondenceId;
    }

    /**
     * Return the identification id for an attribute object. This is used in the fragment identification id.
     *
     * @param attribute attribute to be evaluated
     * @return a string that identify the XML attributes and values
     */
    public static String getAttributeIdentificationID(XBRLAttribute attribute) {
        StringBuffer sbData = new StringBuffer();

        sbData.append("e={");
        sbData.append(attribute.getNodeName().getNamespaceURI());
        sbData.append('}');
        sbData.append(attribute.getNodeName().getLocalPart());
        sbData.append("&v=");
        sbData.append(attribute.getStringValue());

        return getHash(sbData);
    }

    /**
     * Return the identification id for an XML fragment. This method get the fragment type and generate a
     * identification according to evaluation rules for each type.
     *
     * @param frag XML framgent to be evaluated
     * @return a string that identify the XML fragment
     */
    public static String getIdentificationID(XMLFragment frag) {
        // Elements are identified by namespace and local name only, as "c={ns}local".
        if (frag instanceof XMLElementDefinition) {
            QName qn = ((XMLElementDefinition) frag).getQName();
            StringBuffer sbData = new StringBuffer();
            sbData.append("c={");
            sbData.append(qn.getNamespaceURI());
            sbData.append('}');
            sbData.append(qn.getLocalPart());
            return getHash(sbData);
        } else if (frag instanceof XBRLResource) {
            StringBuffer sbData = new StringBuffer();
            sbData.append("n=");
            sbData.append(((XBRLResource) frag).getNodeName().toString());

            XBRLRoleType roleType = ((XBRLResource) frag).getRoleType();
            sbData.append("&l=");
            if (roleType != null) {
                sbData.append(roleType.getRoleAndArcroleURI());
            }

            // Attributes are appended in iterator order, so the same attributes in another order
            // give a different id.
            Iterator it = ((XBRLResource) frag).getAttributes();
            while (it.hasNext()) {
                sbData.append("&at=");
                sbData.append(getAttributeIdentificationID((XBRLAttribute) it.next()));
            }

            if (((XBRLResource) frag).isSimpleType()) {
                sbData.append("&t=s&v=");
                sbData.append(((XBRLResource) frag).getStringValue());
            } else {
                sbData.append("&t=c&i=");
                it = ((XBRLResource) frag).getElements();
                while (it.hasNext()) {
                    sbData.append(getNodeInfoUniqueId((NodeInfo) it.next()));
                }
            }
            return getHash(sbData);
        } else if (frag instanceof XBRLRelationship) {
            XBRLRelationship rel = ((XBRLRelationship) frag);
            StringBuffer sbData = new StringBuffer();
            sbData.append('s');
            // Relationship ids embed the full identification of both ends, so their length grows
            // with those fragments.
            sbData.append(getIdentificationID(rel.getFrom()));
            sbData.append("&r=");
            sbData.append(rel.getParentXBRL().getRoleType().getRoleAndArcroleURI());
            sbData.append("&p=");
            sbData.append(rel.getType().toString());
            sbData.append("&a=");
            sbData.append(rel.getArcroleType().getRoleAndArcroleURI());
            sbData.append("&t");
            sbData.append(getIdentificationID(rel.getTo()));
            Iterator it = rel.getAttributes();
            while (it.hasNext()) {
                sbData.append("&at=");
                sbData.append(getAttributeIdentificationID((XBRLAttribute) it.next()));
            }
            return getHash(sbData);
        } else if (frag instanceof XMLFragment) {
            XMLFragment xfrag = frag;
            StringBuffer sbData = new StringBuffer();
            sbData.append("n=");
            sbData.append(xfrag.getNodeName().toString());
            sbData.append("&u=");
            sbData.append(getNodeInfoUniqueId(xfrag));
            return getHash(sbData);
        }
        throw new RuntimeException("Unimplemented generation of identification id");
    }

    /**
     * Return the correspondence id of a given node object, expressed as an array of indexes into the
     * auxiliary token mapping.
     *
     * @param node node to be evaluated
     * @param dtsComparator comparador com informações sobre o mapeamento dos elementos entre os arquivos
     *            que está sendo comparados
     * @param objTrilhas usada para evitar recursão infinita passando por um mesmo nó mais de
     *            uma vez. Quando a função não estiver sendo chamada internamente, deverá sempre receber
     *            uma nova instância vazia do HashSet.
     * @param clsCorrespondenceId mapeamento auxiliar.
     * @return indexes of the correspondence id strings in the auxiliary mapping.
     */
    public static int[] getCorrespondenceID(Event.EventNode node, DTSComparator dtsComparator,
            HashSet<Event.EventNode> objTrilhas, XBRLFragmentWrapper.ClsCorrespondenceId clsCorrespondenceId) {

        // Detectar recursão infinita e se ela ocorrer sair com um valor neutro.
        if (objTrilhas.contains(node)) {
            // The empty result means this branch contributes no strings to its caller. A
            // relationship whose end is already on the path therefore yields an empty array as a
            // whole.
            return new int[0];
        }
        // Se não, colocar objeto nas trilhas e seguir adiante.
        objTrilhas.add(node);

        // Para cada elemento processado:
        // procurar o correspondente e então gerar id na forma {tns}nome-do-elemento.
        // se for o conceito nulo, gerar uma string nula especial.
        if (node.object() instanceof XMLElementDefinition) {
            // The concept is looked up in this order: its pair in the concept mapper; then the
            // same local name under the mapped namespace in the target DTS; then the original
            // QName in the source DTS; finally the node's own definition.
            XMLElementDefinition frag = null;
            if (dtsComparator != null) {
                frag = dtsComparator.getConceptMapper().getPairOf((
                        XMLElementDefinition) node.object());
            }
            if (frag == null) {
                QName fragQName = ((XMLElementDefinition) node.object()).getQName();
                // Obter elemento equivalente
                if (dtsComparator != null) {
                    String uri = dtsComparator.getNamespaceMapper().getPairOf(
                            fragQName.getNamespaceURI());
                    // A namespace with no mapping is looked up unchanged.
                    if (uri == null) {
                        uri = fragQName.getNamespaceURI();
                    }
                    QName qn = new QName(uri, fragQName.getLocalPart());
                    frag = dtsComparator.getToDTS().getConcept(qn);
                }

                // Se não encontrou correspondente, procurar o elemento no DTS de origem
                if (frag == null && dtsComparator != null) {
                    frag = dtsComparator.getFromDTS().getConcept(fragQName);
                }
            }
            if (frag == null) {
                frag = (XMLElementDefinition) node.object();
            }
            // The null concept gets the shared token "null" instead of a name.
            if (frag.equals(XMLElementDefinition.nullConcept)) {
                return new int[] {
                    clsCorrespondenceId.getCorrespondenceIdIndex("null")
                };
            }
            // Retornar cd = {tns}nome-do-elemento
            QName qn = frag.getQName();
            return new int[] {
                clsCorrespondenceId
                        .getCorrespondenceIdIndex("{" + qn.getNamespaceURI() + "}" + qn.getLocalPart())
            };
        }

        // ============================================================================
        // Resources são identificados pelo seu relacionamento com outras tags, assim, para cada
        // resource, gerar prefixos = roleUri-do-link + nome-do-nó + cd(relacionamentos-from) +
        // cd(relacionamentos-to), e então CORRESPONDENCE ID = [prefixos + roleUri-do-resource] +
        // prefixos + conteúdo-do-resource
        if (node.object() instanceof XBRLResource) {
            XBRLResource objResource = (XBRLResource) node.object();
            if (dtsComparator != null) {
                // With a comparator the mapped resource is used, and the node's own resource is
                // the fallback when the mapper has no pair.
                objResource = dtsComparator.getResourceMapper().getPairOf(objResource);
                if (objResource == null) {
                    objResource = (XBRLResource) node.object();
                }
            }

            // Resource nulo gera a string nula especial
            if (objResource.equals(XBRLResource.nullResource)) {
                return new int[] {
                    clsCorrespondenceId.getCorrespondenceIdIndex("null")
                };
            }

            List<StringBuffer> lstPrefixosRecursivos = new ArrayList<StringBuffer>();
            String strRecursivoIterator;
            int[] g;

            // Recursão para baixo
            strRecursivoIterator = objResource.getParentXBRL().getRoleType().getRoleAndArcroleURI()
                    + objResource.getNodeName().toString();
            // The single starting prefix is the link role URI followed by the resource node name.
            lstPrefixosRecursivos.add(new StringBuffer(strRecursivoIterator));
            Iterator relItTo = objResource.getFromRelationships();
            List<StringBuffer> lstPrefixosNovos = new ArrayList<StringBuffer>();
            boolean modificadoLst = false;
            while (relItTo.hasNext()) {
                XBRLRelationship rel = (XBRLRelationship) relItTo.next();
                XMLFragment frag = rel.getTo();
                // Each branch gets its own copy of the path set, so a node visited in one sibling
                // branch can still be visited in another. Only a node already on the current path
                // stops the recursion.
                HashSet<Event.EventNode> auxTrilhas = (HashSet<Event.EventNode>) objTrilhas.clone();
                g = getCorrespondenceID(new Event.EventNodeXMLFragment(frag), dtsComparator, auxTrilhas, clsCorrespondenceId);

                // Corrigir array de identificadores
                for (int h = 0; h < g.length; h++) {
                    // Each correspondence string of each target is appended to every current
                    // prefix, and the results of all relationships collect in one list. Example:
                    // prefix P with relationships to A (ids a1) and B (ids b1, b2) gives P+a1,
                    // P+b1, P+b2. Targets that return an empty array add nothing.
                    for (int i = 0; i < lstPrefixosRecursivos.size(); i++) {
                        lstPrefixosNovos.add(new StringBuffer(lstPrefixosRecursivos.get(i))
                                .append(clsCorrespondenceId.getCorrespondenceIdValue(g[h])));
                        modificadoLst = true;
                    }
                }
            }
            // Propagar a cópia na variável do iterator, garantir limpeza
            if (modificadoLst) {
                lstPrefixosRecursivos.clear();
                lstPrefixosRecursivos.addAll(lstPrefixosNovos);
                lstPrefixosNovos.clear();
            }

            // Completar cada prefixo já gerado com os identificadores das origens dos relacionamentos "to"
            relItTo = objResource.getToRelationships();
            // The flag is reset so the incoming pass replaces the prefixes only when it produced
            // strings. Otherwise the prefixes from the outgoing pass are kept.
            modificadoLst = false;
            while (relItTo.hasNext()) {
                XBRLRelationship rel = (XBRLRelationship) relItTo.next();

                // For incoming relationships the source end is resolved, and its strings extend
                // the prefixes left by the outgoing pass.
                XMLFragment frag = rel.getFrom();
                HashSet<Event.EventNode> auxTrilhas = (HashSet<Event.EventNode>) objTrilhas.clone();
                g = getCorrespondenceID(new Event.EventNodeXMLFragment(frag), dtsComparator, auxTrilhas, clsCorrespondenceId);

                // Corrigir array de identificadores
                for (int h = 0; h < g.length; h++) {
                    for (int i = 0; i < lstPrefixosRecursivos.size(); i++) {
                        lstPrefixosNovos.add(new StringBuffer(lstPrefixosRecursivos.get(i))
                                .append(clsCorrespondenceId.getCorrespondenceIdValue(g[h])));
                        modificadoLst = true;
                    }
                }
            }
            // Propagar a cópia na variável do iterator, garantir limpeza
            if (modificadoLst) {
                lstPrefixosRecursivos.clear();
                lstPrefixosRecursivos.addAll(lstPrefixosNovos);
                lstPrefixosNovos.clear();
            }

            // Preparar prefixo
            List<String> lstPrefixos = new ArrayList<String>(lstPrefixosRecursivos.size());
            XBRLRoleType roleType = objResource.getRoleType();
            if (roleType != null) {
                for (int i = 0; i < lstPrefixosRecursivos.size(); i++) {
                    StringBuffer curToken;
                    curToken = new StringBuffer(lstPrefixosRecursivos.get(i));
                    String str;
                    str = roleType.getRoleAndArcroleURI();
                    // String mapeada
                    if (dtsComparator != null) {
                        // Role URIs go through the role mapper when it has an entry and are
                        // otherwise used as they are.
                        String auxMapeado = dtsComparator.getRoleMapper().getPairOf(str);
                        if (auxMapeado != null) {
                            str = auxMapeado;
                        }
                    }
                    // Concatenar string final
                    curToken.append(str);
                    lstPrefixos.add(curToken.toString());
                }
            } else {
                // Without a resource role, no role-based strings are produced, only the
                // content-based ones below.
                lstPrefixos = null; 
            }

            // Preparar semelhantes.
            List<String> semelhantes = new ArrayList<String>(lstPrefixosRecursivos.size());
            // Tipo simples
            if (objResource.isSimpleType()) {
                for (int i = 0; i < lstPrefixosRecursivos.size(); i++) {
                    StringBuffer curToken;
                    curToken = new StringBuffer(lstPrefixosRecursivos.get(i));
                    // Obter valor
                    String str = objResource.getStringValue();
                    // A simple-type resource must have a value. A null value ends the whole
                    // computation with an exception naming the resource's XPointer.
                    if (str == null) {
                        throw new RuntimeException("ERROR: Resource has simple type and null value "
                                + objResource.getXPointerXPath2Scheme());
                    }
                    curToken.append(str);
                    semelhantes.add(curToken.toString());
                }
            } else {
                // Tipo conteúdo, obter elemento como conteúdo
                for (int i = 0; i < lstPrefixosRecursivos.size(); i++) {
                    StringBuffer curToken;
                    curToken = new StringBuffer(lstPrefixosRecursivos.get(i));
                    // The child elements are scanned again for each prefix, so every prefix gets
                    // the same content suffix.
                    Iterator it = objResource.getElements();
                    while (it.hasNext()) {
                        NodeInfo node2 = (NodeInfo) it.next();
                        curToken.append(getNodeInfoUniqueId(node2));
                    }
                    semelhantes.add(curToken.toString());
                }
            }

            // Compilar todas as informações
            Vector<String> cdPesquisa = new Vector<String>(
                    (lstPrefixos == null ? 0 : lstPrefixos.size()) + semelhantes.size());
            // Role-based strings come first, then content-based ones. With n prefixes the result
            // holds 2n indexes when the resource has a role, and n otherwise.
            if (lstPrefixos != null && lstPrefixos.size() > 0) {
                cdPesquisa.addAll(lstPrefixos);
            }
            cdPesquisa.addAll(semelhantes);

            // Resposta precisa ser um int[]
            int[] cd = new int[cdPesquisa.size()];
            for (int i = 0; i < cdPesquisa.size(); i++) {
                cd[i] = clsCorrespondenceId.getCorrespondenceIdIndex(cdPesquisa.get(i));
            }
            return cd;
        } // ============================================================================
        // Relationship
        // Gerar para cada relacionamento:
        // - rcd = cd(from) + roleUri + relType + arcRole + cd(to)
        // - fazer CORRESPONDENCE ID = rcd
        else if (node.object() instanceof XBRLRelationship) {
            List<StringBuffer> lstPrefixosRecursivos = new Vector<StringBuffer>();
            int[] cd;
            XBRLRelationship objRelationship = (XBRLRelationship) node.object();

            cd = getCorrespondenceID(new Event.EventNodeXMLFragment(objRelationship.getFrom()), dtsComparator, (HashSet<Event.EventNode>) objTrilhas
                    .clone(), clsCorrespondenceId);
            // One prefix is made per correspondence string of the source. If the source returns
            // none, the relationship yields an empty array.
            for (int i = 0; i < cd.length; i++) {
                StringBuffer sbTokenFrom = new StringBuffer();
                lstPrefixosRecursivos.add(sbTokenFrom);
                sbTokenFrom.append(clsCorrespondenceId.getCorrespondenceIdValue(cd[i]));
            }

            // Agora vem a parte do relacionamento propriamente dito.
            String strRecursivoIterator = objRelationship.getParentXBRL().getRoleType().getRoleAndArcroleURI();
            // String mapeada
            if (dtsComparator != null) {
                // Only the link role is mapped. The arc type and the arcrole URI are appended
                // unmapped.
                String auxMapeado = dtsComparator.getRoleMapper().getPairOf(strRecursivoIterator);
                if (auxMapeado != null) {
                    strRecursivoIterator = auxMapeado;
                }
            }

            // Completar informação do relacionamento
            for (int i = 0; i < lstPrefixosRecursivos.size(); i++) {
                StringBuffer curToken;
                curToken = lstPrefixosRecursivos.get(i);
                curToken.append(strRecursivoIterator);
                curToken.append(objRelationship.getType().toString());
                curToken.append(objRelationship.getArcroleType().getRoleAndArcroleURI());
            }

            // Recursão para direita
            cd = getCorrespondenceID(new Event.EventNodeXMLFragment(objRelationship.getTo()), dtsComparator, (HashSet<Event.EventNode>) objTrilhas.clone(),
                    clsCorrespondenceId);
            // This is the cross product of source prefixes and target strings. Index i*cd.length+h
            // keeps all targets of prefix i together. With 2 prefixes and 3 targets, prefix 1 with
            // target 2 lands at 1*3+2 = 5 of 6 entries. If either side returned an empty array,
            // the result is empty.
            int[] g = new int[lstPrefixosRecursivos.size() * cd.length];
            for (int h = 0; h < cd.length; h++) {
                for (int i = 0; i < lstPrefixosRecursivos.size(); i++) {
                    String strCurrent = clsCorrespondenceId.getCorrespondenceIdValue(cd[h]);
                    g[(i * cd.length) + h] = clsCorrespondenceId.getCorrespondenceIdIndex(lstPrefixosRecursivos.get(i)
                            .toString()
                            + strCurrent);
                }
            }

            return g;
        } else if (node.object() instanceof XBRLAttribute) {
            XBRLAttribute attr = (XBRLAttribute) node.object();
            StringBuffer sbCorrespondence = new StringBuffer();
            // Attributes correspond by node name alone, so their values play no part here.
            sbCorrespondence.append(attr.getNodeName().toString());
            int[] cd = new int[1];
            cd[0] = clsCorrespondenceId.getCorrespondenceIdIndex(sbCorrespondence.toString());
            return cd;
        } else if (node.object() instanceof XMLFragment) {
            XMLFragment frag = ((XMLFragment) node.object());
            StringBuffer sbCorrespondence = new StringBuffer();
            sbCorrespondence.append(frag.getNodeName().toString());
            // Generic fragments correspond by name plus their full content, attributes and
            // children included.
            sbCorrespondence.append(getNodeInfoUniqueId(frag));
            int[] cd = new int[1];
            cd[0] = clsCorrespondenceId.getCorrespondenceIdIndex(sbCorrespondence.toString());
            return cd;
        }

        // Tipo de nó não suportado
        return new int[] {
            clsCorrespondenceId.getCorrespondenceIdIndex("foo")
        };
    }

    /**
     * Return a string that identifies a node by its name, attributes (except a plain "id" attribute),
     * text and children.
     *
     * @param node Node to be analysed
     * @return identification string of the node
     */
    private static String getNodeInfoUniqueId(NodeInfo node) {
        if (node.getNodeKind() == Type.TEXT) {
            // A text node contributes its raw value with no delimiter.
            return node.getStringValue();
        }
        if (node.getNodeKind() == Type.ATTRIBUTE) {
            String ns = node.getURI();
            String name = node.getLocalPart();

            // An unprefixed "id" attribute is left out, so elements that differ only in their id
            // give the same string.
            if ("".equals(ns) && "id".equals(name)) {
                return "";
            }

            StringBuffer sb = new StringBuffer();
            sb.append('{');
            // An empty namespace gives "{}name".
            if (!"".equals(ns)) {
                sb.append(ns);
            }
            sb.append('}');
            sb.append(name);
            sb.append('=');
            sb.append(node.getStringValue());
            return sb.toString();
        } else if (node.getNodeKind() == Type.ELEMENT) {
            String ns = node.getURI();
            String name = node.getLocalPart();

            StringBuffer sb = new StringBuffer();
            sb.append('{');
            if (!"".equals(ns)) {
                sb.append(ns);
            }
            sb.append('}');
            sb.append(name);

            // Adicionar os atributos ao string de identificação (eixo 2: atributos)
            NodeInfo nextAttrNode = null;
            AxisIterator childrenIt = node.iterateAxis((byte) 2);
            while ((nextAttrNode = childrenIt.next()) != null) {
                if (nextAttrNode instanceof NodeInfo) {
                    sb.append(getNodeInfoUniqueId(nextAttrNode));
                }
            }

            // Adicionar os filhos ao string de identificação (eixo 3: filhos)
            NodeInfo nextNode = null;
            childrenIt = node.iterateAxis((byte) 3);
            while ((nextNode = childrenIt.next()) != null) {
                if (nextNode instanceof NodeInfo) {
                    sb.append(getNodeInfoUniqueId(nextNode));
                }
            }

            return sb.toString();
        } else {
            // Node kinds other than text, attribute and element contribute nothing.
            return "";
        }
    }

    /**
     * Retornar o tipo simplificado do fragmento.
     *
     * @return nome do fragmento.
     */
    public String getItemShortName() {
        // Without an item, the placeholder "foo" is returned, the same as for an unrecognised
        // object.
        if (item != null) {
            return getItemShortName(item);
        }
        return "foo";
    }

    /**
     * Returns the text unchanged, so ids are the full concatenated strings, and compareTo and
     * hashCode work on those strings.
     */
    private static String getHash(StringBuffer data) {
        return data.toString();
    }

}
