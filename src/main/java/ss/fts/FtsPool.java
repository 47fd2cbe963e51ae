/*
 * Builds pooled Elasticsearch clients for the commons-pool2 pool stored in AppB.ftsPool. init
 * creates that pool with sizes, wait time and validation flags from SsC, using this class as the
 * factory. The pool then calls makeObject to build a client over its own TLS,
 * password-authenticated REST transport, validateObject to probe it with a cluster info request,
 * and destroyObject to close that transport. The activate and passivate hooks do nothing, so a
 * borrowed client carries no per-borrow state. init must run before anything borrows from
 * AppB.ftsPool.
 */
package ss.fts;

import base.SsC;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch._types.ElasticsearchException;
import co.elastic.clients.elasticsearch.core.InfoResponse;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.transport.ElasticsearchTransport;
import co.elastic.clients.transport.rest_client.RestClientTransport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.ssl.SSLContexts;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.RestClient;

import ss.AppB;

/**
 * 全文检索连接池
 *
 */
public class FtsPool implements PooledObjectFactory<ElasticsearchClient>{

    private final static Logger log4j = LogManager.getLogger(FtsPool.class);
	
	public FtsPool() {
	}

	/**
	 * 创建连接
	 */
	public PooledObject<ElasticsearchClient> makeObject() throws Exception {
		// Every pooled client gets a freshly built transport and REST client, so no connection
		// state is shared between pool entries.
		ElasticsearchClient client=new ElasticsearchClient(getElasticsearchTransport());
		return new DefaultPooledObject<ElasticsearchClient>(client);
	}

	/**
	 * 销毁连接
	 */
	public void destroyObject(PooledObject<ElasticsearchClient> p) throws IOException {
		ElasticsearchClient elasticsearchClient=p.getObject();
		// Closing the transport closes its REST client, which is owned only by this pooled object.
		elasticsearchClient._transport().close();
	}
	
	/**
	 * 检测连接有效性
	 */
	public boolean validateObject(PooledObject<ElasticsearchClient> p) {
		ElasticsearchClient client=p.getObject();
		
		String clusterId=null;
		try {
			// The info request is a live round trip to the cluster. Any ElasticsearchException or
			// IOException is logged and reported as invalid, so the pool discards the client. This
			// only runs when one of the test-on-create, test-on-borrow or test-on-return flags in
			// init is on.
			InfoResponse infoResponse=client.info();
			clusterId=infoResponse.clusterUuid();
		} catch (ElasticsearchException | IOException e) {   
		    log4j.error("FtsPool.validateObject( 异常",e);
		    return false; 
		}
		
		boolean r=false;
		// A response counts as healthy only when it carries a non-blank cluster UUID.
		if(StringUtils.isNotBlank(clusterId))r=true;
		return r;
	}

	/**
	 * 激活连接
	 * 借出
	 */
	public void activateObject(PooledObject<ElasticsearchClient> p){
		
	}

	/**
	 * 钝化连接
	 * 归还
	 */
	public void passivateObject(PooledObject<ElasticsearchClient> p){
		
	}


	/**
	 * Assembles the transport in a fixed order: basic-auth credentials, client key store, JVM
	 * trust-store properties, an SSL context holding the client key, node hosts, then timeouts.
	 * Any failure while reading the key store or parsing nodes propagates out of makeObject.
	 */
	private ElasticsearchTransport getElasticsearchTransport() 
			throws KeyManagementException, NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException, UnrecoverableKeyException {
		// 账号密码
		final CredentialsProvider provider = new BasicCredentialsProvider();
		provider.setCredentials(AuthScope.ANY,new UsernamePasswordCredentials(SsC.FTS_user, SsC.FTS_pwd));
 
		// 加载证书
		final KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// The key file must be in PKCS12 format. The same SsC.FTS_dcertPwd unlocks both the store
		// here and the key material below.
		keyStore.load(Files.newInputStream(Paths.get(SsC.FTS_dcertFileName)), SsC.FTS_dcertPwd.toCharArray());
 
		// 配置环境
		System.setProperty("javax.net.ssl.trustStore", SsC.FTS_javaTrustStoreFileName);
		// These are JVM-wide system properties, so they apply to the whole process and are set
		// again on every makeObject call. The SSL context below loads only key material; with no
		// trust material given, it falls back to the JDK default trust managers, which read these
		// properties.
		System.setProperty("javax.net.ssl.trustStorePassword", SsC.FTS_javaTrustStorePwd);
 
		// 证书上下文
		final SSLContext sslContext = SSLContexts.custom().loadKeyMaterial(keyStore, SsC.FTS_dcertPwd.toCharArray()).build();
 
		// SsC.FTS_node is a comma-separated host:port list. For example, "h1:9200,h2:9201" yields
		// two hosts using scheme SsC.FTS_prot. An entry without a colon throws
		// ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException.
		final HttpHost[] httpHosts=Arrays.stream(SsC.FTS_node.split(",")).map(x->{
			String[] hostInfo=x.split(":");
			return new HttpHost(hostInfo[0], Integer.parseInt(hostInfo[1]), SsC.FTS_prot);
		}).toArray(HttpHost[]::new);
		
		
		RestClient restClient= RestClient.builder(httpHosts).setRequestConfigCallback(requestConfigBuilder -> {
			// These are Apache HttpClient request timeouts in milliseconds: time to connect, time
			// to wait for data, and time to wait for a connection from the client's own connection
			// manager.
			requestConfigBuilder.setConnectTimeout(SsC.FTS_connTimeout);
			requestConfigBuilder.setSocketTimeout(SsC.FTS_socketTimeout);
			requestConfigBuilder.setConnectionRequestTimeout(SsC.FTS_reqTimeout);
		
			return requestConfigBuilder;
		}).setHttpClientConfigCallback(httpClientBuilder -> {
			httpClientBuilder.setSSLContext(sslContext);
		
			return httpClientBuilder.setDefaultCredentialsProvider(provider);
		}).build();
 
		
		// JacksonJsonpMapper performs the JSON (de)serialisation for every request and response
		// sent through this client.
		return new RestClientTransport(restClient, new JacksonJsonpMapper());
	}

	
	/**
	 * 初始化连接池
	 */
	public static void init() {
		
		// Maps each SsC pool setting onto the commons-pool2 config. Wait time is how long a borrow
		// blocks when all SsC.FTS_poolSize clients are in use.
		GenericObjectPoolConfig<ElasticsearchClient> poolCfg=new GenericObjectPoolConfig<ElasticsearchClient>();
		//连接池最大等待时间
		poolCfg.setMaxWait(SsC.FTS_poolTimeout);
		//连接池最大连接数
		poolCfg.setMaxTotal(SsC.FTS_poolSize);
		//最大空闲连接数
		poolCfg.setMaxIdle(SsC.FTS_maxIdle);
		//最小空闲连接数
		poolCfg.setMinIdle(SsC.FTS_minIdle);
		//创建时检测有效性
		poolCfg.setTestOnCreate(SsC.FTS_makeChk);
		//取出时检测有效性
		poolCfg.setTestOnBorrow(SsC.FTS_borrowChk);
		//归还时检测有效性
		poolCfg.setTestOnReturn(SsC.FTS_retChk);
		
		FtsPool poolFactory=new FtsPool();
		
		// Each call builds a new pool and overwrites AppB.ftsPool. Clients are created lazily by
		// the pool through poolFactory.
		AppB.ftsPool=new GenericObjectPool<ElasticsearchClient>(poolFactory,poolCfg);
		
		
	}


	
	
}
