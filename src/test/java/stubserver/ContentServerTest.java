package stubserver;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Under Robolectric, as the app's tests use it: https then goes through Conscrypt. */
@RunWith(RobolectricTestRunner.class)
public class ContentServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ContentServer server;

	@After
	public void stop() {
		server.stop();
	}

	private static HttpURLConnection request(String url, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (body != null) {
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		return c;
	}

	private static String text(HttpURLConnection c) throws Exception {
		InputStream in = c.getInputStream();
		Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String text = s.hasNext() ? s.next() : "";
		in.close();
		return text;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void batchAnswersExactlyTheAskedObjects() throws Exception {
		server = ContentServer.start(new File("stubs/server/content"), 0, -1, null);
		String url = "http://autour.example:" + server.httpPort() + "/api/3.0/v";
		List<Object> answer = (List<Object>) Json.parse(text(request(url, "[{\"id\":\"1201\",\"version_id\":\"1\"},{\"id\":\"2020\",\"version_id\":\"1\"}]")));

		List<Object> ids = new ArrayList<Object>();
		for (Object pair : answer) {
			Map<String, Object> result = (Map<String, Object>) ((List<Object>) pair).get(1);
			assertEquals("OK", result.get("result"));
			Map<String, Object> object = (Map<String, Object>) result.get("object");
			ids.add(object.get("id"));
			if ("file".equals(object.get("type"))) {
				assertEquals(new File("stubs/server/content/files/audio/stop_en.mp3").length(), object.get("size"));
			}
		}
		assertEquals(Arrays.<Object>asList(1201L, 2020L), ids);
	}

	@Test
	public void deviceRecordComesFromTheFolderElse404() throws Exception {
		Path copy = tmp.getRoot().toPath();
		Path content = Paths.get("stubs/server/content");
		try (Stream<Path> files = Files.walk(content)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				if (!p.equals(content)) {
					Files.copy(p, copy.resolve(content.relativize(p).toString()));
				}
			}
		}
		server = ContentServer.start(copy.toFile(), -1, 0, new File("target/net"));
		String url = "https://autour.example:" + server.httpsPort() + "/api/3.0/d?application_id=1&udid=tester";
		assertEquals(404, request(url, null).getResponseCode());

		Files.write(copy.resolve("devices.json"), "{\"tester\": \"auto_update,dev_flag=test_messages\"}".getBytes(StandardCharsets.UTF_8));
		assertEquals("{\"unique_id\":\"tester\",\"tags\":\"auto_update,dev_flag=test_messages\"}", text(request(url, null)));
	}
}
