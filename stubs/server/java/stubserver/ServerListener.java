// Stand-in for the app's server (stubs/server): surefire registers this listener, so the build starts the
// stand-in server (ApiServer) in the test JVM before the first test, on the port of -DsocksProxyPort.
package stubserver;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class ServerListener extends RunListener {

	@Override
	public void testRunStarted(Description description) {
		ApiServer.start(Integer.getInteger("socksProxyPort", 18089));
	}
}
