/*
 * Rebuilds by hand the OAuth 1.0 signature base string for a status post and checks that
 * OAuth.signRequest produced the same HMAC-SHA1 signature. The access token and token secret are
 * read from preferences under keys that end in the consumer key.
 */
package com.brisalio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;

import org.apache.http.client.methods.HttpPost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class OAuthTest
{
	@Test
	public void signsSortedDoublyEncodedBaseStringWithBothSecrets() throws Exception
	{
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("oauth-test", 0);
		prefs.edit().putString("access_token_ck", "at").putString("token_secret_ck", "ts").commit();
		HttpPost post = new HttpPost(TwitterProvider.URL_UPDATE);
		new OAuth("ck", "cs", prefs).signRequest(post, Collections.singletonMap("status", "Hi there!"));

		String header = post.getFirstHeader("Authorization").getValue();
		Map<String, String> oauth = new HashMap<String, String>();
		// Collects every name="value" pair in the header, with values left percent-encoded as
		// sent.
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
		while (m.find())
			oauth.put(m.group(1), m.group(2));
		// The header carries only the oauth_ parameters; the status goes in the body.
		assertFalse(oauth.containsKey("status"));
		assertEquals("at", oauth.get("oauth_token"));

		// Parameters are sorted by name, and each value is encoded twice: once as a parameter and
		// again as part of the base string. So a space becomes %20 and then %2520, and the nonce's
		// own percent signs become %25.
		String base = "POST&https%3A%2F%2Fapi.twitter.com%2F1.1%2Fstatuses%2Fupdate.json&"
				+ "oauth_consumer_key%3Dck%26oauth_nonce%3D" + oauth.get("oauth_nonce").replace("%", "%25")
				+ "%26oauth_signature_method%3DHMAC-SHA1%26oauth_timestamp%3D" + oauth.get("oauth_timestamp")
				+ "%26oauth_token%3Dat%26oauth_version%3D1.0%26status%3DHi%2520there%2521";
		Mac mac = Mac.getInstance("HmacSHA1");
		// The signing key is the consumer secret and the token secret joined by &.
		mac.init(new SecretKeySpec("cs&ts".getBytes("UTF-8"), "HmacSHA1"));
		assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8"))),
				URLDecoder.decode(oauth.get("oauth_signature"), "UTF-8"));
	}
}
