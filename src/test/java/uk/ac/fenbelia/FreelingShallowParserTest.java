package uk.ac.fenbelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.stream.Collectors;

import org.apache.uima.UIMAFramework;
import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.jcas.JCas;
import org.apache.uima.util.XMLInputSource;
import org.ixnomex.shared.syntactic.Chunk;
import org.ixnomex.shared.syntactic.RichToken;
import org.ixnomex.shared.syntactic.Sentence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FreelingShallowParserTest {

	private static Process service;

	@BeforeClass
	public static void startService() throws Exception {
		int port;
		// Binding port 0 lets the operating system choose a free port; the socket is only read for
		// its number and then closed so the child process can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The child JVM runs the source file directly, so the relative path only resolves when the
		// tests run from the project root; inheritIO shows its output in the test log.
		service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/FreelingService.java",
				String.valueOf(port)).inheritIO().start();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(port));
		// The loop polls every 100 ms until the child accepts a connection; after 301 failed
		// attempts, about 30 seconds, the last connection error is rethrown.
		for (int i = 0;; i++) {
			try (Socket socket = new Socket("localhost", port)) {
				return;
			} catch (Exception e) {
				if (i == 300) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopService() {
		service.destroy();
	}

	/**
	 * A null language keeps the descriptor's own setting; each call reparses the descriptor and
	 * produces a new engine, so a parameter override never carries into another test.
	 */
	private static JCas annotate(String text, String language) throws Exception {
		AnalysisEngineDescription desc = UIMAFramework.getXMLParser().parseAnalysisEngineDescription(
				new XMLInputSource(FreelingShallowParser.class.getResource("FreelingShallowParser.xml")));
		if (language != null) {
			desc.getAnalysisEngineMetaData().getConfigurationParameterSettings().setParameterValue("language", language);
		}
		AnalysisEngine engine = UIMAFramework.produceAnalysisEngine(desc);
		JCas jcas = engine.newJCas();
		jcas.setDocumentText(text);
		engine.process(jcas);
		return jcas;
	}

	@Test
	public void annotatesTokensChunksAndSentencesOnEveryLine() throws Exception {
		// The text starts with a newline, and the expected strings show that it gives no empty
		// sentence and that both lines are tokenised, with covered text matching each form.
		JCas jcas = annotate("\nTom & Ann ran. Is 2 < 3?\nYes, 3 > 2.", null);
		assertEquals("Tom/NP/tom &/F/& Ann/NP/ann ran/NC/ran ./F/. Is/NP/is 2/Z/2 </F/< 3/Z/3 ?/F/? "
				+ "Yes/NP/yes ,/F/, 3/Z/3 >/F/> 2/Z/2 ./F/.", jcas.select(RichToken.class)
				.map(t -> t.getCoveredText() + "/" + t.getPosString() + "/" + t.getBase()).collect(Collectors.joining(" ")));
		assertEquals("S:Tom & Ann ran.|sn:Tom|sn:Ann ran|S:Is 2 < 3?|sn:Is 2|sn:3|S:Yes, 3 > 2.|sn:Yes|sn:3|sn:2",
				jcas.select(Chunk.class).map(c -> c.getLabelString() + ":" + c.getCoveredText())
						.collect(Collectors.joining("|")));
		assertEquals("Tom & Ann ran.|Is 2 < 3?|Yes, 3 > 2.",
				jcas.select(Sentence.class).map(s -> s.getCoveredText()).collect(Collectors.joining("|")));
	}

	@Test
	public void sendsSupportedLanguagesAsGivenAndOthersAsEnglish() throws Exception {
		assertEquals(2, annotate("Hi all", "xx").select(RichToken.class).count());
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Stdout is captured while "Es" is annotated, and the assertion expects the printed
		// request to carry it with its original case; the finally block restores System.out even
		// when annotate throws.
		System.setOut(new PrintStream(printed, true));
		try {
			annotate("Hi", "Es");
		} finally {
			System.setOut(stdout);
		}
		assertTrue(printed.toString().contains("<language>Es</language>"));
	}

	@Test
	public void copiesAStreamLongerThanOneBlock() throws Exception {
		// The test uses 1000 seeded random bytes, which are the same on every run.
		byte[] data = new byte[1000];
		new Random(1).nextBytes(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FreelingShallowParser.copy(new ByteArrayInputStream(data), out);
		assertArrayEquals(data, out.toByteArray());
	}
}
