/*
 * Stand-in for the OFS server, the XMPP server the plug-in logs in to, which relays its requests to
 * the ABC game server (SVM), the exchange (SVX) and the voucher publisher (VP). It runs Apache Vysper
 * on this machine, provisions the demo user (keys, account, the plug-in's settings file), hands each
 * vsc_ofs IQ to the stand-in service of its namespace and sends the broadcasts typed on its console.
 */
package org.alrinex.stub.ofs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.alrinex.spark.OFSMessage;
import org.alrinex.spark.SVGSVMIQ;
import org.alrinex.spark.SVGSVMMessage;
import org.alrinex.spark.SVGSVXIQ;
import org.alrinex.spark.SVGSVXMessage;
import org.alrinex.spark.WalletClient;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.StanzaLoggingFilter;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xml.fragment.XMLElementBuilder;
import org.apache.vysper.xml.fragment.XMLFragment;
import org.apache.vysper.xml.fragment.XMLText;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.modules.core.base.handler.XMPPCoreStanzaHandler;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
import org.apache.vysper.xmpp.protocol.ProtocolWorker;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;
import org.jivesoftware.spark.util.log.Log;

public class OfsServer {

	private static final String HOST = "127.0.0.1";
	private static final String DOMAIN = "ofs.localhost";
	private static final String USER = "demo";
	private static final String PASSWORD = "demo";
	private static final String MARKET_NS = SVGSVMMessage.M_Namespace;
	private static final String VAULT_NS = SVGSVXMessage.M_Namespace;

	private static final String KEYSTORE_PASSWORD = "ofs-keystore";
	private static final String TRUSTSTORE_PASSWORD = "ofs-truststore";

	private File m_UserDir;
	private XMPPServer m_Server;
	private Entity m_User;
	private Map<String, OfsService> m_Services =
			Collections.synchronizedMap(new HashMap<String, OfsService>());

	private OfsServer(File userDir) {
		m_UserDir = userDir;
		m_User = new EntityImpl(USER, DOMAIN, null);
	}

	/**
	 * Start the server stand-in; args: userDir [port]. Lines typed on the console
	 * ("broadcast market|vault info|warning|error TEXT") send broadcasts; end of input stops it.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: OfsServer userDir [port]");
			System.exit(2);
		}
		OfsServer server = null;
		try {
			server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 5222);
		}
		catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		System.out.println("OFS server stand-in listening on " + HOST + " for " + USER + "@" + DOMAIN
				+ "; settings in " + new File(args[0], WalletClient.M_SettingsFile));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] words = line.trim().split("\\s+", 4);
			if (words.length == 4 && words[0].equals("broadcast")
					&& (words[1].equals("market") || words[1].equals("vault"))) {
				server.broadcast(words[1], words[2], words[3]);
			}
			else if (line.trim().length() > 0) {
				System.out.println("usage: broadcast market|vault info|warning|error TEXT");
			}
		}
		server.stop();
		System.exit(0);
	}

	/**
	 * Make the keys, write the demo user's settings and truststore into userDir and start the
	 * XMPP server on port.
	 */
	public static OfsServer start(File userDir, int port) throws Exception {
		// the TLS filter of Vysper's network layer loses the connection under TLS 1.3
		System.setProperty("jdk.tls.server.protocols", "TLSv1.2");
		userDir.mkdirs();
		OfsServer server = new OfsServer(userDir);
		OfsKeys.make();
		File keyStore = new File(userDir, "ofs-server.jks");
		File certFile = new File(userDir, "ofs-server.cer");
		File trustStore = new File(userDir, "ofs-truststore.jks");
		keyStore.delete();
		trustStore.delete();
		keytool("-genkeypair", "-alias", "ofs", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=" + DOMAIN, "-storetype", "JKS", "-keystore", keyStore.getPath(),
				"-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD);
		keytool("-exportcert", "-alias", "ofs", "-keystore", keyStore.getPath(),
				"-storepass", KEYSTORE_PASSWORD, "-file", certFile.getPath());
		keytool("-importcert", "-noprompt", "-alias", "ofs", "-file", certFile.getPath(),
				"-storetype", "JKS", "-keystore", trustStore.getPath(), "-storepass", TRUSTSTORE_PASSWORD);
		server.writeSettings(port, trustStore);

		MemoryStorageProviderRegistry registry = new MemoryStorageProviderRegistry();
		((AccountManagement) registry.retrieve(AccountManagement.class)).addUser(server.m_User, PASSWORD);
		server.m_Server = new XMPPServer(DOMAIN);
		server.m_Server.setStorageProviderRegistry(registry);
		server.m_Server.addEndpoint(new LocalEndpoint(port));
		server.m_Server.setTLSCertificateInfo(keyStore, KEYSTORE_PASSWORD);
		server.m_Server.start();
		server.m_Server.addModule(server.new OfsModule());
		server.addService(new VoucherPublisherService());
		server.addService(new AbcGameService());
		server.addService(new SvxExchangeService());
		return server;
	}

	public void stop() {
		m_Server.stop();
	}

	public void addService(OfsService service) {
		m_Services.put(service.namespace(), service);
	}

	/**
	 * Send an NFY_sys_broadcast message to every connected resource of the demo user.
	 *
	 * @param which "market" (SVM) or "vault" (SVX)
	 * @param level info, warning or error
	 */
	public void broadcast(String which, String level, String text) {
		String ns = which.equals("market") ? MARKET_NS : VAULT_NS;
		ServerRuntimeContext context = m_Server.getServerRuntimeContext();
		for (String resource : context.getResourceRegistry().getBoundResources(m_User, false)) {
			Entity to = new EntityImpl(m_User, resource);
			Stanza message = new StanzaBuilder("message", NamespaceURIs.JABBER_CLIENT)
					.addAttribute("from", DOMAIN).addAttribute("to", to.getFullQualifiedName())
					.startInnerElement("vsc_ofs", ns)
					.startInnerElement("opcode", ns).addText("NFY_sys_broadcast").endInnerElement()
					.startInnerElement("level", ns).addText(level).endInnerElement()
					.startInnerElement("text", ns).addText(text).endInnerElement()
					.endInnerElement().build();
			try {
				context.getStanzaRelay().relay(to, message, IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
			}
			catch (Exception e) {
				Log.error("Unable to send the broadcast to " + to, e);
			}
		}
	}

	private void writeSettings(int port, File trustStore) throws IOException {
		Base64.Encoder b64 = Base64.getEncoder();
		Properties settings = new Properties();
		settings.setProperty("server.host", HOST);
		settings.setProperty("server.port", String.valueOf(port));
		settings.setProperty("server.domain", DOMAIN);
		settings.setProperty("xmpp.user", USER);
		settings.setProperty("xmpp.password", PASSWORD);
		settings.setProperty("truststore.path", trustStore.getAbsolutePath());
		settings.setProperty("truststore.password", TRUSTSTORE_PASSWORD);
		settings.setProperty("vs.number", OfsKeys.USER_VS);
		settings.setProperty("svm.id", OfsKeys.SVM_ID);
		settings.setProperty("svx.id", OfsKeys.SVX_ID);
		settings.setProperty("publisher", OfsKeys.PUBLISHER);
		settings.setProperty("timeout.ms", "15000");
		settings.setProperty("value.currency", "USD");
		settings.setProperty("voucher.index", OfsKeys.VOUCHER_INDEX);
		settings.setProperty("voucher.cap", OfsKeys.VOUCHER_CAP);
		settings.setProperty("key.user.private", b64.encodeToString(OfsKeys.USER.getPrivate().getEncoded()));
		settings.setProperty("key.svm.public", b64.encodeToString(OfsKeys.SVM.getPublic().getEncoded()));
		settings.setProperty("key.svx.public", b64.encodeToString(OfsKeys.SVX.getPublic().getEncoded()));
		settings.setProperty("key.vp.public", b64.encodeToString(OfsKeys.VP.getPublic().getEncoded()));
		settings.setProperty("rate.SBC", "42000.0");
		settings.setProperty("rate.VFQ", "1.25");
		OutputStream out = new FileOutputStream(new File(m_UserDir, WalletClient.M_SettingsFile));
		try {
			settings.store(out, "Written by the OFS server stand-in for " + USER + "@" + DOMAIN);
		}
		finally {
			out.close();
		}
	}

	private static void keytool(String... args) throws IOException, InterruptedException {
		String[] command = new String[args.length + 1];
		command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		System.arraycopy(args, 0, command, 1, args.length);
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		StringBuilder text = new StringBuilder();
		String line;
		while ((line = out.readLine()) != null) {
			text.append(line).append('\n');
		}
		if (p.waitFor() != 0) {
			throw new IOException("keytool " + args[0] + " failed: " + text);
		}
	}

	private static Element toDom4j(XMLElement element) {
		Element result = DocumentHelper.createElement(QName.get(element.getName(), element.getNamespaceURI()));
		for (org.apache.vysper.xml.fragment.Attribute a : element.getAttributes()) {
			if (!a.getName().startsWith("xmlns")) {
				result.addAttribute(a.getName(), a.getValue());
			}
		}
		for (XMLFragment f : element.getInnerFragments()) {
			if (f instanceof XMLElement) {
				result.add(toDom4j((XMLElement) f));
			}
			else if (f instanceof XMLText) {
				result.addText(((XMLText) f).getText());
			}
		}
		return result;
	}

	private static void addVysper(XMLElementBuilder builder, Element element) {
		builder.startInnerElement(element.getName(), element.getNamespaceURI());
		for (Iterator<?> i = element.attributeIterator(); i.hasNext();) {
			Attribute a = (Attribute) i.next();
			builder.addAttribute(a.getName(), a.getValue());
		}
		for (Iterator<?> i = element.nodeIterator(); i.hasNext();) {
			Node n = (Node) i.next();
			if (n instanceof Element) {
				addVysper(builder, (Element) n);
			}
			else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				builder.addText(n.getText());
			}
		}
		builder.endInnerElement();
	}

	/**
	 * Answers the vsc_ofs IQs sent to the server's domain with the service of their namespace.
	 */
	private class OfsIQHandler extends DefaultIQHandler {

		@Override
		protected boolean verifyNamespace(Stanza stanza) {
			synchronized (m_Services) {
				for (String ns : m_Services.keySet()) {
					if (verifyInnerNamespace(stanza, ns)) {
						return true;
					}
				}
			}
			return false;
		}

		@Override
		protected boolean verifyInnerElement(Stanza stanza) {
			return verifyInnerElementWorker(stanza, "vsc_ofs");
		}

		@Override
		protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext context, SessionContext session) {
			return handleSet(stanza, context, session);
		}

		@Override
		protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext context, SessionContext session) {
			Entity from = XMPPCoreStanzaHandler.extractUniqueSenderJID(stanza, session);
			XMLElement child = stanza.getFirstInnerElement();
			OfsReply reply;
			try {
				reply = m_Services.get(child.getNamespaceURI()).handle(from.getFullQualifiedName(), toDom4j(child));
			}
			catch (RuntimeException re) {
				Log.error("The service for " + child.getNamespaceURI() + " failed", re);
				throw re;
			}
			XMLElementBuilder builder = new XMLElementBuilder("iq", NamespaceURIs.JABBER_CLIENT);
			try {
				addVysper(builder, DocumentHelper.parseText(reply.childXml).getRootElement());
			}
			catch (org.dom4j.DocumentException de) {
				throw new IllegalStateException("Malformed reply: " + reply.childXml, de);
			}
			XMLElement replyChild = builder.build().getFirstInnerElement();
			return StanzaBuilder.createIQStanza(context.getServerEnitity(), from,
					reply.error ? IQStanzaType.ERROR : IQStanzaType.RESULT, stanza.getID())
					.addPreparedElement(replyChild).build();
		}
	}

	private class OfsModule extends DefaultModule {

		@Override
		public String getName() {
			return "OFS stand-in services";
		}

		@Override
		public String getVersion() {
			return "1.0";
		}

		@Override
		protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
			OfsIQHandler handler = new OfsIQHandler();
			for (String ns : new String[] { SVGSVMIQ.M_Namespace, SVGSVXIQ.M_Namespace, OFSMessage.M_Namespace }) {
				dictionary.add(new NamespaceHandlerDictionary(ns, handler));
			}
		}
	}

	/**
	 * Vysper's TCP endpoint bound to HOST only.
	 */
	private static class LocalEndpoint implements Endpoint {

		private int m_Port;
		private NioSocketAcceptor m_Acceptor;

		LocalEndpoint(int port) {
			m_Port = port;
		}

		public void setServerRuntimeContext(ServerRuntimeContext context) {
			m_Acceptor = new NioSocketAcceptor();
			m_Acceptor.getFilterChain().addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
			m_Acceptor.getFilterChain().addLast("loggingFilter", new StanzaLoggingFilter());
			final ProtocolWorker worker = new ProtocolWorker();
			// Each session's stanzas are handled in order on its own I/O thread. Vysper's own pool
			// could answer <starttls/> before the stream features were marked written, so that
			// <proceed> went out with a second stream prolog and the client's parser stopped.
			XmppIoHandlerAdapter adapter = new XmppIoHandlerAdapter() {
				@Override
				public void messageReceived(IoSession session, Object message) throws Exception {
					if (!(message instanceof Stanza)) {
						super.messageReceived(session, message);
						return;
					}
					worker.processStanza(context, (SessionContext) session.getAttribute(ATTRIBUTE_VYSPER_SESSION),
							(Stanza) message, (SessionStateHolder) session.getAttribute(ATTRIBUTE_VYSPER_SESSIONSTATEHOLDER));
				}
			};
			adapter.setServerRuntimeContext(context);
			m_Acceptor.setHandler(adapter);
			m_Acceptor.setReuseAddress(true);
		}

		public void start() throws IOException {
			m_Acceptor.bind(new InetSocketAddress(HOST, m_Port));
		}

		public void stop() {
			m_Acceptor.unbind();
			m_Acceptor.dispose();
		}
	}
}
