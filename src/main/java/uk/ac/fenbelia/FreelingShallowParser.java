/*
 * Runs as a UIMA annotator that posts the document text to a remote shallow-parsing SOAP service
 * and builds RichToken, Chunk and Sentence annotations from the parse it returns. initialize fixes
 * the language code once, and every process call then sends it with the escaped text. The reply
 * holds only an output_url, which is fetched with a second request and read line by line. A line
 * ending in "[" opens a chunk on a stack, a line ending in ")" is a token, "]" closes the
 * innermost chunk, and an empty line ends a sentence. Positions from the service are shifted by
 * newlines counted in the original text. copy is a standalone stream helper.
 */
package uk.ac.fenbelia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_component.JCasAnnotator_ImplBase;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.ixnomex.shared.syntactic.Chunk;
import org.ixnomex.shared.syntactic.RichToken;
import org.ixnomex.shared.syntactic.Sentence;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FreelingShallowParser extends JCasAnnotator_ImplBase{
	
	
	private String opts[] = new String[2];
	
	private String options = null;
	private String probFile = null;
	private String v = null;
	private String base = null;
	private String morphString = null;
	private StringBuffer buf = null;				
	private String morphology;
	private String tokenMorph;	
	private String posString;	
	private int begin = 0, end = 0, currentIndex;
	private int pos_begin, pos_end;
	/**
	 * Set once in initialize and written into the language element of each request.
	 */
	private String language = null;

	

	
	public void initialize(UimaContext aContext)	throws ResourceInitializationException {
		super.initialize(aContext);	
	
		// set default language (PoS probabilities file) used by the Freeling web service
		this.language = (String) aContext.getConfigParameterValue("language");
		// The code is matched case-insensitively against nine accepted codes, and any other value
		// falls back to "en".
		if (!(language.equalsIgnoreCase("es")||(language.equalsIgnoreCase("ca"))||
				(language.equalsIgnoreCase("en"))||(language.equalsIgnoreCase("ast"))||
				(language.equalsIgnoreCase("cy"))||(language.equalsIgnoreCase("gl"))||
				(language.equalsIgnoreCase("it"))||(language.equalsIgnoreCase("ru"))||(language.equalsIgnoreCase("pt")))){
			language = "en"; //languages supported by soaplab web service, otherwise English
		}
	}

	
	public void process(JCas aJCas)	throws AnalysisEngineProcessException {
	
		String text = aJCas.getDocumentText();
		String host = "ws04.iula.upf.edu";
		String uri = "http://ws04.iula.upf.edu/soaplab2-axis/typed/services/syntactic_tagging.freeling_parsed?wsdl";

		// add header and footer info
		String soapMessage = new StringBuilder()
		.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:fre=\"http://soaplab.org/freeling_parsed\">")
		.append("<soapenv:Header/>")
		.append("<soapenv:Body>")
		.append("<fre:runAndWaitFor>")		
		.append("<input_direct_data>").append(escapeXml(text)).append("</input_direct_data>")
		.append("<language>").append(language).append("</language>")       
		.append("</fre:runAndWaitFor>")
		.append("</soapenv:Body>")
		.append("</soapenv:Envelope>").toString();

		System.out.println("Soap message:"+soapMessage);
	
		BufferedReader in = null;
		try{
			//connect to the WS
			URL url = new URL(uri);
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			// Content-Length is the UTF-8 byte count rather than the character count, so text with
			// multi-byte characters still declares the right length.
			byte[] b = soapMessage.getBytes("UTF-8");
			httpConn.setRequestProperty("Content-Length",String.valueOf(b.length));
			httpConn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			httpConn.setRequestProperty("Connection", "Keep-Alive");
			httpConn.setRequestProperty("Host", host);
			httpConn.setRequestProperty("SOAPAction", "runAndWaitFor");
			httpConn.setRequestProperty("User-Agent", "Apache-HttpClient/4.1.1 (java 1.6)");
			httpConn.setRequestMethod("POST");
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			OutputStream out = httpConn.getOutputStream();
			out.write(b);
		
			// Get the document builder
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// no DTDs, so no external entities in the response
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// Reading the connection's input stream finishes the POST, and the reply is parsed
			// into a DOM here.
			Document dom = db.parse(httpConn.getInputStream());	
			Element docEle = dom.getDocumentElement();
			NodeList nl = docEle.getElementsByTagName("output_url");
			System.out.println("Number of items: "+nl.getLength());

			// The first output_url element gives the location of the parse output, which is
			// downloaded and decoded as UTF-8.
			URL outputURL = new URL(nl.item(0).getTextContent());

			// read output
			in = new BufferedReader(new InputStreamReader(outputURL.openStream(), "utf-8"));

			String line = null;

			//update output lines
			int currentPosition = 0;
			// chunkStack holds the chunks that are still open. chunkCounter counts the chunks
			// opened since the last token. offset is the number of newlines counted so far and is
			// added to every position the service reports.
			Stack<Chunk> chunkStack = new Stack<Chunk>();
			int start = 0, end = 0, offset = 0, sentStart = 0, chunkCounter = 0;
			boolean newSent = true;
			while((line = in.readLine())!= null){

				if(line.length()>0){
					if(line.endsWith("[")){

						Chunk chunk = new Chunk(aJCas);

							
						String chunkLabel = line.trim();
						if(chunkLabel.startsWith("+")){
							chunkLabel = chunkLabel.substring(1);
						}
						// The label is cut at the first underscore after an optional leading "+".
						// For example, the trimmed line "+sn_[" gives "sn_[" and then "sn".
						chunkLabel = chunkLabel.substring(0, chunkLabel.indexOf("_"));
						
						chunk.setLabelString(chunkLabel);
	
						
						chunkStack.push(chunk);

						chunkCounter++;
					}else if(line.endsWith(")")){
						//extract token information																				
						String tokenInfo = line.substring(line.indexOf("(")+1, line.indexOf(" -)"));
						
						String[] parts = tokenInfo.split("\t");

						if(newSent){
							String token = parts[0];
							// The first token of a sentence is located by searching for its first
							// character from the end of the previous token. The result becomes the
							// sentence begin.
							sentStart = text.indexOf(token.charAt(0), currentPosition);

							//update offsets in case of line breaks within the text
							for(int i = currentPosition; i<=sentStart; i++){
								char ch = text.charAt(i);
								if(ch=='\n'){
									offset++;
								}
							}
							newSent = false;
						}
						String base = parts[1];

						String tag = parts[2];

						start = Integer.parseInt(parts[3]);

						end = Integer.parseInt(parts[4]);


						//create rich token 

						RichToken tok = new RichToken(aJCas);
						// currentPosition keeps the shifted end of the last token. It is the
						// search start for the next sentence and the end of the current one.
						currentPosition = end+offset;

						tok.setBegin(start+offset);
						tok.setEnd(end+offset);
						tok.setPosString(tag);
						tok.setBase(base);

						tok.addToIndexes(aJCas);

						//adjust begin for each recent chunk
						Stack<Chunk> tempStack = new Stack<Chunk>();
						// Only the chunks opened since the previous token are popped and given
						// this token's start as their begin. For example, with two chunks just
						// opened, both begin here, while an outer chunk opened earlier keeps its
						// earlier begin.
						for(int i = 0; i<chunkCounter;i++){

							Chunk chunk = chunkStack.pop();

							chunk.setBegin(start+offset);
							tempStack.push(chunk);
						}
						
						//reverse tempStack
						for(int i = 0; i<chunkCounter;i++){
							Chunk chunk = tempStack.pop();

							chunkStack.push(chunk);

						}
						chunkCounter = 0;
					}else if (line.trim().equals("]")){

						// The innermost open chunk ends at the shifted end of the last token and
						// is indexed only when it closes.
						Chunk chunk = chunkStack.pop();
						
						chunk.setEnd(end+offset);                  

						chunk.addToIndexes(aJCas);
						System.out.println("Created chunk: " + chunk.getCoveredText());
					}


				}else{
					//an empty line ends the sentence
					Sentence sent = new Sentence(aJCas);
					// The sentence runs from the located start to the last token end. Setting
					// newSent makes the next token search for a new start.
					sent.setBegin(sentStart);
					sent.setEnd(currentPosition);
					sent.addToIndexes(aJCas);
					newSent = true;
				}

			}

		}catch(Exception e){
			// On any exception the stack trace is printed and the annotations indexed so far
			// remain in the CAS.
			e.printStackTrace();
		}finally{
			if(in != null){
				try{
					in.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		} 
	}

	// escape markup characters so the text cannot break the SOAP envelope
	private static String escapeXml(String value){
		if(value == null){
			return null;
		}
		// The ampersand is replaced first so that the entities added by the later replacements are
		// not escaped again. For example, "a<b&c" becomes "a&lt;b&amp;c".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Copies in 256-byte reads until read returns -1, while holding the monitors of both streams.
	 */
	public static void copy(InputStream in, OutputStream out)
		    throws IOException {

		    synchronized (in) {
		      synchronized (out) {

		        byte[] buffer = new byte[256];
		        while (true) {
		          int bytesRead = in.read(buffer);
		          if (bytesRead == -1) break;

		          out.write(buffer, 0, bytesRead);
		        }

		      }
		    }
		  }

	
}
