/*
 * Keeps one SSL client connection to ip:port over Apache MINA, sending serialised request objects
 * and rebuilding the connection when its session has closed. makeConn waits for any connector that
 * is still disposing, builds a new NioSocketConnector with SSL, object codec and executor filters
 * when needed, connects, and then polls for up to about a minute until the handshake yields a
 * usable session. sendReq goes through rdIoSession, which calls makeConn again when the stored
 * future's session is closed. disconn closes the session and cancels the future before it disposes
 * the connector. Broadcasts of type 886 close the client through the parent class.
 */
package ss.skt.impl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

import ss.cmn.lambda.LambdaOptional;
import ss.log.SsLog;
import ss.skt.Client;
import ss.skt.ClientHandler;
import ss.skt.Req;
import ss.skt.Resp;
import ss.skt.SSLContextF;
import ss.skt.ServerBrdB;
import ss.skt.Sess;
import ss.skt.SktU;

/**
 * 客户端接口实现。
 */
public class SktClient extends Client {

	/** SocketConnector。 */
	private NioSocketConnector sktConn;

	/** ConnectFuture。 */
	private ConnectFuture connFuture;

	/** SslFilter。 */
	private SslFilter sslFilter;

	private static final Logger log4j=LogManager.getLogger(SktClient.class);

	public SktClient(String appName, String ip, int port) {
		super(appName,ip,port);
	}

	/** 有广播到达时执行。 */
	@Override
	public void handleBrd(Sess session, ServerBrdB broadCast)
			throws IOException {
		SsLog.print("\u6536\u5230\u5e7f\u64ad\u6d88\u606f\uff1a"+broadCast.msg);
		
		// 是886时关闭连接
		if(broadCast.type==886){
			// Type 886 closes the client through the parent's close(false); broadcasts of any
			// other type are only printed.
			super.close(false);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Resp sendReq(Req request, int timeout) throws IOException {
		// 如果当前连接失效则尝试重连
		return SktU.sendReq(rdIoSession(),request,timeout);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean chkConn(){
		// The connection counts as usable only when SktU.chkSess accepts the session held by
		// connFuture; closeSess and the handshake wait in makeConn both depend on this check.
		return SktU.chkSess(connFuture);
	}

	/** {@inheritDoc} */
	@Override
	public void makeConn() throws IOException {
		
		// 检查是否已经关闭
		if(isClose){
			// Once isClose is set, no new connection is made, so rdIoSession cannot bring a closed
			// client back.
			throw newIOException("\u521b\u5efa\u8fde\u63a5\u5931\u8d25\uff1a\u8fde\u63a5\u5df2\u5173\u95ed",null);
		}

		// 初始化，如果未初始化
		int maxwait=60;
		// Sleeps one second per pass while an earlier connector is still disposing; after about 60
		// passes the reference is dropped so that a new connector is built below. A null or
		// non-disposing connector leaves the loop at once.
		while(true){
			// 检查是否空或disconn
			if(sktConn!=null)
				if(sktConn.isDisposing()){
					SsLog.print("Socket Connector is Disposing\uff0c Please Waiting...");
					// 如果没有结束则等待
					try {
						TimeUnit.SECONDS.sleep(1L);
					} catch (InterruptedException e1) {
						log4j.error("SktClient.makeConn() \u5f02\u5e38",e1);
					}
				}else{
					break;
				}
			else break;

			// 等待超过一分钟
			maxwait--;
			if(maxwait<0){
				sktConn=null;
				break;
			}
		}
		
		// 如果还未初始化或disconn
		if (sktConn==null || sktConn.isDisposed()) {
			try{
				this.sktConn = newNioSocketConnector();
			}catch(GeneralSecurityException e){
				// Failures while setting up the SSL context are rethrown as an IOException that
				// keeps the original cause.
				throw newIOException("\u8fde\u63a5\u5931\u8d25\uff1a\u53ef\u80fd\u662f\u8bc1\u4e66\u95ee\u9898",e);
			}
		}

		// 建立Session
		SsLog.print("\u4e0e\u670d\u52a1\u5668\u5efa\u7acbSSL\u8fde\u63a5 "+ip+":"+port);
		// connect returns at once; the future is awaited on the next line.
		connFuture = sktConn.connect(new InetSocketAddress(ip,port));

		// 等待Session建立成功
		boolean ready = connFuture.awaitUninterruptibly(1,TimeUnit.MINUTES);

		
		// 如果mina异常则抛异常
		if(!ready||!SktU.chkFuture(connFuture)){
			// Fails when the one-minute wait runs out or SktU.chkFuture rejects the future;
			// getException supplies MINA's cause, if there is one.
			throw newIOException("\u521b\u5efa\u8fde\u63a5\u5931\u8d25\uff1a",connFuture.getException());
		}

		// 检查是否正常
		int maxFailureCount=60;
		// A connected future may still lack a usable session while the SSL handshake runs, so this
		// polls once a second for about 60 waits. It fails early if the session closed or an
		// SSLException was recorded.
		while(!SktU.chkSess(connFuture)){
			// 如果session已关闭则抛异常
			if(SktU.chkSessClose(connFuture)){
				throw newIOException("session \u521b\u5efa\u5931\u8d25",null);
			}

			// 检查是否ssl握手失败
			SSLException ssle = SktU.rdSSLException(connFuture);
			if(--maxFailureCount<0 || ssle!=null){
				throw newIOException("\u5efa\u7acb\u5b89\u5168\u8fde\u63a5\u5931\u8d25 "+ip+":"+port, ssle);
			}else{
				try {
					SsLog.print("\u7b49\u5f85\u5b8c\u6210\u5efa\u7acb\u5b89\u5168\u8fde\u63a5\uff1a" + maxFailureCount);
					TimeUnit.SECONDS.sleep(1L);
				} catch (InterruptedException e) {
					log4j.error("SktClient.makeConn() \u5f02\u5e38",e);
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void disconn() {
		// 如果未关闭
		closeSess();

		// makeConn's wait loop watches for this disposal through isDisposing.
		sktConn.dispose();
	}

	/**
	 * 关闭session。
	 */
	private void closeSess(){
		// 确认是否已关闭
		if(!chkConn()){
			// Nothing needs closing when the session is already unusable, and in that case the
			// future is left unchanged.
			return;
		}

		try{
			// closeNow drops the connection at once without waiting for pending writes.
			rdIoSession().closeNow();
		}catch(IOException e){
			// 关闭连接异常，将被忽略
			log4j.error("SktClient.closeSess() \u5f02\u5e38",e);
		}

		// 取消future
		if(SktU.chkFuture(connFuture)) connFuture.cancel();
		// Dropping the reference lets the next makeConn store a fresh future.
		connFuture=null;
	}

	/**
	 * 获取session。
	 * @return IoSession
	 * @throws IOException 如果没有session
	 */
	private IoSession rdIoSession() throws IOException {
		// 如果已经关闭则重建连接
		if(SktU.chkSessClose(connFuture)){
			// A closed session triggers a full makeConn, so a sendReq can block for minutes while
			// it reconnects; a failed reconnect is wrapped in a further IOException.
			try {
				makeConn();
			} catch (IOException e) {
				throw new IOException("\u91cd\u8fde\u5931\u8d25", e);
			}
		}

		// A session that isn't usable yet is reported as an error here rather than waited on.
		if(SktU.chkSess(connFuture)){
			return connFuture.getSession();
		}else{
			throw new IOException("mina\u5f02\u5e38\u6216\u8fde\u63a5\u5c1a\u672a\u5b8c\u6210");
		}
	}

	/**
	 * 创建NioSocketConnector。
	 *
	 * @return NioSocketConnector
	 * @throws GeneralSecurityException 初始化SSL异常
	 * @throws IOException 读取证书错误
	 */
	private NioSocketConnector newNioSocketConnector() throws GeneralSecurityException,
			IOException{
		// Filter order matters: SSL comes first so the codec sees decrypted bytes, then object
		// serialisation, then the executor that moves handler calls off the I/O threads.
		NioSocketConnector connector=new NioSocketConnector();

		// SslFilter
		sslFilter=new SslFilter(SSLContextF.newSSLContext(appName));
		// In client mode this side starts the SSL handshake.
		sslFilter.setUseClientMode(true);

		// 过滤器
		DefaultIoFilterChainBuilder chain = connector.getFilterChain();
		chain.addLast("ssl",sslFilter);

		// 对象序列化
		ObjectSerializationCodecFactory factory=new ObjectSerializationCodecFactory();
		// Object size limits are raised to Integer.MAX_VALUE in both directions; which classes may
		// be deserialised is set by the name patterns accepted below.
		factory.setDecoderMaxObjectSize(Integer.MAX_VALUE);
		factory.setEncoderMaxObjectSize(Integer.MAX_VALUE);
		factory.accept("ss.skt.*", "java.util.*", "java.lang.*", "[Ljava.lang.String;");
		chain.addLast("codec",new ProtocolCodecFilter(factory));

		// executor
		chain.addLast("exceutor", new ExecutorFilter());

		// The handler is given this client instance.
		connector.setHandler(new ClientHandler(this));
		return connector;
	}
	
	/**
	 * Builds an IOException and attaches the cause through initCause only when one is present.
	 */
	private IOException newIOException(String msg, Throwable cause) {
		IOException ioe = new IOException(msg);
		LambdaOptional.ifPresent(cause, ioe::initCause);
		return ioe;
	}

}
