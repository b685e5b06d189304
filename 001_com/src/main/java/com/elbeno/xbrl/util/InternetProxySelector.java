/*
 * Supplies java.net proxy choices from an application Properties object instead of from system
 * properties. The constructor reads numbered address, port and type entries through
 * processProperties. If at least one proxy results, it installs the instance as the JVM-wide
 * default ProxySelector; if an instance of this class is already the default, the properties go to
 * that instance instead. select answers from the current proxy map and otherwise falls back to the
 * previous default, while connectFailed counts failures per proxy and drops a proxy on its third.
 * The proxy map is replaced whole rather than edited, so select can read it without a lock.
 */
package com.elbeno.xbrl.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * A ProxySelector that reads proxy information that
 * are stored as properties instead of system properties.
 */
public class InternetProxySelector extends ProxySelector {

	/**
	 * Keys are this prefix plus a suffix, and numbered keys also append the index; the address of
	 * entry 0 is the prefix followed by address/0.
	 */
	public static final String proxyPropertyHeader = "http://www.reportingstandard.com/properties/proxy/";
	public static final String proxyAddress = proxyPropertyHeader+"address/";
	public static final String proxyPort = proxyPropertyHeader+"port/";
	public static final String proxyType = proxyPropertyHeader+"type/";
	/**
	 * The value is a semicolon-separated list of hosts whose resolved addresses bypass the
	 * proxies; "localhost;otherhost" yields two entries if both names resolve.
	 */
	public static final String noProxyFor = proxyPropertyHeader+"noProxyFor";
	
	/**
	 * Holds the default selector seen at construction, used for URIs this class does not proxy and
	 * for failures on addresses it does not know. It may be null, or another instance of this
	 * class when loading was handed off.
	 */
	private ProxySelector defsel = null;
	
	private boolean bRegistered = false;
	
	/**
	 * Keyed by proxy socket address and never modified once assigned: processProperties and
	 * connectFailed build a new map and swap the reference, and volatile makes the swap visible to
	 * select.
	 */
	private volatile HashMap<SocketAddress,InnerProxy> proxies = new HashMap<SocketAddress,InnerProxy>();
	
	/**
	 * Holds proxies dropped after repeated failures; processProperties skips them while loading
	 * and then empties the set.
	 */
	private HashSet<InnerProxy> bannedProxies = new HashSet<InnerProxy>();
	
	private HashSet<InetAddress> noProxyfor = new HashSet<InetAddress>();
	
	public InternetProxySelector( Properties props ) {
		defsel = ProxySelector.getDefault();
		// When an instance of this class is already the default, that instance takes the
		// properties, and this object stays unregistered with an empty proxy map of its own.
		if( defsel instanceof InternetProxySelector ) {
			((InternetProxySelector)defsel).processProperties(props);
		} else {
			// Only a load that yields at least one proxy replaces the JVM default; with none,
			// isRegistered stays false.
			if( processProperties(props) > 0 ) {
				ProxySelector.setDefault(this);
				bRegistered = true;
			}
		}
	}
	
	public static InternetProxySelector make( Properties props ) {
		return new InternetProxySelector(props);
	}

	public boolean isRegistered() {
		return bRegistered;
	}
	
	/**
	 * Reads entries 0, 1, 2 and so on, and stops at the first index whose address is missing,
	 * whose port is not an integer, or whose type is neither SOCKS nor HTTP (case ignored). Later
	 * indices are never read, so with entries 0 and 1 complete and entry 2 lacking a type, i ends
	 * at 2. Returns the current map's size, which is the old map's when entry 0 was unusable.
	 */
	private synchronized int processProperties( Properties props ) {
		HashMap<SocketAddress,InnerProxy> newProxies = new HashMap<SocketAddress,InnerProxy>();
		HashSet<InetAddress> newNoProxyFor = new HashSet<InetAddress>();
		
		int i = 0;
		boolean bContinue = true;
		
		do {
			String addrStr = props.getProperty( proxyAddress+i);
			
			if( addrStr != null ) {
				String portStr = props.getProperty( proxyPort+i );
				Integer portInt = null;
				if( portStr != null ) {
					try {
						portInt = Integer.parseInt(portStr);
					} catch( NumberFormatException nfe ) {
						portInt = null;
					}
				}
				
				if( portInt != null ) {
					String typeStr = props.getProperty( proxyType+i );
					Proxy.Type type = null;
					
					if( "SOCKS".equalsIgnoreCase(typeStr) ) {
						type = Proxy.Type.SOCKS;
					}

					if( "HTTP".equalsIgnoreCase(typeStr) ) {
						type = Proxy.Type.HTTP;
					}

					if( type != null ) {
						// Building an InetSocketAddress from a host name tries to resolve the name
						// at this point.
						InnerProxy p = new InnerProxy(new InetSocketAddress(addrStr,portInt), type );
						InnerProxy p0 = newProxies.get(p.address());
						
						// When two entries share an address, the lower index wins. A proxy banned
						// by connectFailed is also left out, because this check runs before the
						// banned set is cleared below.
						if( p0 == null && !bannedProxies.contains(p) ) {
							newProxies.put(p.address(),p);
						}
						
						// i counts every valid entry, duplicates and banned ones included, so it
						// can be positive while the new map is empty.
						i++;
					} else {
						bContinue = false;
					}
				} else {
					bContinue = false;
				}
			} else {
				bContinue = false;
			}
		} while(bContinue);
		
		// The no-proxy list and banned set are replaced only when at least one entry was read;
		// otherwise the previous state is kept.
		if( i > 0 ) {
			// We successfully found at least 1 proxy address
			String tops = props.getProperty(noProxyFor);
			
			if( tops != null ) {
				StringTokenizer st = new StringTokenizer(tops,";");
				
				while(st.hasMoreTokens() ) {
					String token = st.nextToken();
					
					try {
						newNoProxyFor.add(InetAddress.getByName(token));
					} catch( UnknownHostException uhe ) {
						// do nothing, just don't add that IPAddress
					}
				}
			}
			
			proxies = newProxies;
			noProxyfor = newNoProxyFor;
			
			// clear all banned proxies
			bannedProxies.clear();
		}
		
		return proxies.size();
	}
	
	/* (non-Javadoc)
	 * @see java.net.ProxySelector#select(java.net.URI)
	 */
	@Override
	public List<Proxy> select(URI uri) {
		if( uri == null ) {
			throw new IllegalArgumentException("URI can't be null.");
		}
		
		String protocol = uri.getScheme();
		String host = uri.getHost();
		InetAddress addr = null;
		
		try {
			addr = InetAddress.getByName(host);
		} catch( UnknownHostException uhe ) {
			// unresolvable host, it can't be in the no-proxy list
		}
		
		// We will handle this URI if its host is not excluded from proxying
		// and its scheme is something we can handle with proxies.
		// Otherwise we will just use the defsel ProxySelector
		
		boolean bUseProxy = false;
		
		// An excluded host goes to the previous default whatever its scheme. Matching uses
		// resolved addresses, so a name and its numeric form compare equal when they resolve
		// alike.
		if( addr != null && noProxyfor.contains(addr) ) {
			bUseProxy = false;
		} else {
			// Only the http, https, ftp and socket schemes use this selector's proxies; any other
			// scheme goes to defsel, or to NO_PROXY when there was no default.
			if( "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol) || "ftp".equalsIgnoreCase(protocol) ) {
				bUseProxy = true;
			}
			
			if( "socket".equalsIgnoreCase(protocol) ) {
				bUseProxy = true;
			}
		}
		
		if( bUseProxy ) {
			// A socket URI gets SOCKS proxies only; the other schemes get SOCKS proxies first and
			// then HTTP ones. Within each type the order is the HashMap's, not the property index
			// order.
			if( "socket".equalsIgnoreCase(protocol) ) {	
				ArrayList<Proxy> proxy2return = new ArrayList<Proxy>();
				for(InnerProxy p : proxies.values() ) {
					if( p.proxy.type() == Proxy.Type.SOCKS ) {
						proxy2return.add(p.toProxy());
					}
				}
				
				// NO_PROXY keeps the returned list non-empty when no proxy of a usable type is
				// configured.
				if( proxy2return.isEmpty() ) {
					proxy2return.add(Proxy.NO_PROXY);
				}
				
				return proxy2return;
			} else {
				// URI will require either SOCKET or HTTP
				// Send a List that has SOCKS first then HTTP
				ArrayList<Proxy> proxy2return = new ArrayList<Proxy>();

				for(InnerProxy p : proxies.values() ) {
					if( p.proxy.type() == Proxy.Type.SOCKS ) {
						proxy2return.add(p.toProxy());
					}
				}
				
				for(InnerProxy p : proxies.values() ) {
					if( p.proxy.type() == Proxy.Type.HTTP ) {
						proxy2return.add(p.toProxy());
					}
				}

				if( proxy2return.isEmpty() ) {
					proxy2return.add(Proxy.NO_PROXY);
				}
				
				return proxy2return;
			}
		} else {
			if( defsel != null ) {
				return defsel.select(uri);
			} else {
				ArrayList<Proxy> proxy2return = new ArrayList<Proxy>();
				proxy2return.add(Proxy.NO_PROXY);
				return proxy2return;
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.net.ProxySelector#connectFailed(java.net.URI, java.net.SocketAddress, java.io.IOException)
	 */
	@Override
	public synchronized void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
		if( uri == null || sa == null || ioe == null ) {
			throw new IllegalArgumentException("Arguments can't be null.");
		}
		
		// Failures are matched by socket address, which must equal the address the proxy was built
		// with.
		InnerProxy p = proxies.get(sa);
		
		if( p != null ) {
			// failed() pre-increments, so the third failure reported for an address returns 3 and
			// removes that proxy. Removal copies the map instead of editing it because select
			// reads proxies without a lock.
			if( p.failed() >= 3 ) {
				// Remove this proxy and put in bannedProxies
				HashMap<SocketAddress,InnerProxy> newProxies = new HashMap<SocketAddress,InnerProxy>(proxies);
				newProxies.remove(sa);
				proxies = newProxies;
				bannedProxies.add(p);
			}
		} else {
			// Weird, missing Proxy. Send it to Default ProxySelector
			if( defsel != null ) {
				defsel.connectFailed(uri, sa, ioe);
			}
		}
	}
	
	/**
	 * Pairs a proxy with its failure count. Equality and hash use the owning selector and the
	 * Proxy (type plus address), not the count, so a banned entry matches a freshly parsed one.
	 */
	class InnerProxy {
		SocketAddress addr;
		Proxy proxy;
		
		int failedCount = 0;

		InnerProxy( InetSocketAddress addr, Proxy.Type type ) {
			this.addr = addr;
			proxy = new Proxy(type,addr);
		}
		
		SocketAddress address() {
			return addr;
		}
		
		Proxy toProxy() {
			return proxy;
		}
		
		/**
		 * Returns the count including this failure, so the first call returns 1.
		 */
		int failed() {
			return ++failedCount;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((proxy == null) ? 0 : proxy.hashCode());
			return result;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof InnerProxy))
				return false;
			InnerProxy other = (InnerProxy) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (proxy == null) {
				if (other.proxy != null)
					return false;
			} else if (!proxy.equals(other.proxy))
				return false;
			return true;
		}

		private InternetProxySelector getOuterType() {
			return InternetProxySelector.this;
		}
		
	}
}
