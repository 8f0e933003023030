package com.welvirex.governorphilipkingps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.welvirex.governorphilipkingps.views.WelvirexWebAppView;
import com.welvirex.governorphilipkingps.views.util.WebAppInterface;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;

/** The app launched from MainLoadscreen against the school's server stand-in; the test acts as the web page. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * One server per test class; port 0 lets it pick a free port, read back through baseUrl().
	 */
	protected static SchoolServer server;
	protected Host host;

	@BeforeClass
	public static void startServer() throws IOException {
		server = new SchoolServer(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void pointAtServer() {
		// Set before each test so the app built by launch() reads its API base from this property.
		System.setProperty("welvirex.api", server.baseUrl() + "api/");
	}

	/** Launches the app and waits for its web app screen. */
	protected WelvirexWebAppView launch() {
		host = Host.launch();
		host.until(() -> host.top() instanceof WelvirexWebAppView);
		host.settle();
		return (WelvirexWebAppView) host.top();
	}

	/** The school the top screen, a WelvirexWebAppView, was opened with. */
	protected int openSchool() {
		// Gives 0 when the extra is absent.
		return host.top().getIntent().getIntExtra(WelvirexWebAppView.EXTRA_SCHOOLID, 0);
	}

	protected WebView webView() {
		return (WebView) host.top().findViewById(R.id.webView);
	}

	/** The page's script calls Android.postRequest(name, json). */
	protected void post(String name, String json) {
		((WebAppInterface) shadowOf(webView()).getJavascriptInterface("Android")).postRequest(name, json);
		// Settling after each request lets assertions see its full effect, including background
		// tasks.
		host.settle();
	}

	/** The script the app last ran in the page: the eval'd JavaScript string literal, decoded. */
	protected String script() {
		// Scripts reach the page as a javascript: eval("...") URL; a bare quote or line break
		// would end the literal or break the URL.
		String url = shadowOf(webView()).getLastLoadedUrl();
		assertTrue(url, url.startsWith("javascript: eval(\"") && url.endsWith("\")"));
		String literal = url.substring("javascript: eval(\"".length(), url.length() - 2);
		StringBuilder decoded = new StringBuilder();
		for (int i = 0; i < literal.length(); i++) {
			char c = literal.charAt(i);
			assertTrue("the literal ends early or breaks its line at " + i + ": " + literal, c != '"' && c != '\n' && c != '\r');
			if (c == '\\') {
				// Each backslash escape decodes to the next character, with n and r mapped to line
				// breaks; a trailing lone backslash throws.
				c = literal.charAt(++i);
				c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
			}
			decoded.append(c);
		}
		return decoded.toString();
	}

	/** The event the app last fired in the page, which must be the one named; returns its attributes. */
	protected JSONObject event(String name) throws JSONException {
		// The lazy name group stops at the first "', "; the greedy attributes group runs to the
		// last ");", across lines with DOTALL.
		Matcher matcher = Pattern.compile("Ti\\.App\\.fireEvent\\('(.*?)', (.*)\\);", Pattern.DOTALL).matcher(script());
		assertTrue(script(), matcher.matches());
		assertEquals(name, matcher.group(1));
		return new JSONObject(matcher.group(2));
	}
}
