/*
 * Fetches remote content on background threads and hands the outcome to the caller's Handler as a
 * Message. Each public read method builds a Reader runnable tagged with a format code and the
 * caller's message id. All of them except readZIPPEDXML pass through startIfConnected, which
 * either starts the thread or posts an immediate no-connection error. Reader.run picks a fetch
 * path by format: plain text, parsed XML, RSS built from XML, the first zip entry parsed as XML,
 * or one response header; all but the header path go through getConnection. Success posts the
 * result with what set to the message id, and failure posts MSG_ERROR with an alert string
 * resource in arg1.
 */
package ch.t_l.tlLive;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DataReader {
	/**
	 * Format codes choose the fetch path in Reader.run; the values only need to differ from each
	 * other.
	 */
	private static final int FORMAT_PLAIN		= 2;
	private static final int FORMAT_XML			= 1;
	private static final int FORMAT_RSS			= 3;
	private static final int FORMAT_ZIPPED_XML	= 4;
	private static final int FORMAT_HEAD = 5;

	/**
	 * The context is used only for the connectivity lookup, and the handler receives every result
	 * and error message on the thread its looper runs.
	 */
	private Context context									= null;
	private Handler handler									= null;
	
	public DataReader(Context context, Handler handler){
		this.context = context;
		this.handler = handler;
	}	
	
	/**
	 * Starts the download directly, without the connectivity check the other read methods do, so
	 * an offline failure only shows up later as an error message from Reader.run.
	 */
	public void readZIPPEDXML(final String url, final int msg_id) {
		Thread thread = new Thread(new Reader(url, msg_id, 0, 0, FORMAT_ZIPPED_XML));
		thread.start();
	}
	
	/**
	 * On success the message obj is the value of the named header as a String.
	 */
	public void readHeader(final String url, final String header, final int msg_id) {
		Thread thread = new Thread(new Reader(url, msg_id, header, 0, 0, FORMAT_HEAD));
		startIfConnected(msg_id, thread);
	}
	/**
	 * arg1 is copied unchanged into the result message's arg1 on success, so one handler can tell
	 * apart several requests that share a msg_id; on failure run replaces it with an alert string
	 * resource.
	 */
	public void readPlain(final String url, final int msg_id, final int arg1) {
		Thread thread = new Thread(new Reader(url, msg_id, arg1, 0, FORMAT_PLAIN));
		startIfConnected(msg_id, thread);
	}
	/**
	 * JSON and HTML come back as raw text, and the caller does any parsing.
	 */
	public void readJSON(final String url, final int msg_id) {
		readPlain( url, msg_id, 0);
	}
	public void readHEAD(final String url, final String header, final int msg_id) {
		readHeader( url, header, msg_id);
	}
	public void readJSON(final String url, final int msg_id, final int arg1) {
		readPlain( url, msg_id, arg1);
	}
	public void readHTML(final String url, final int msg_id) {
		readPlain( url, msg_id, 0);
	}
	
	public void readRSS(final String url, final int msg_id) {
		Thread thread = new Thread(new Reader(url, msg_id, 0, 0, FORMAT_RSS));
		startIfConnected(msg_id, thread);
	}

	public void readRSS(final String url, final int msg_id, final int arg1) {
		Thread thread = new Thread(new Reader(url, msg_id, arg1, 0, FORMAT_RSS));
		startIfConnected(msg_id, thread);
	}
	
	/**
	 * Any exception during the lookup leaves is_connecting false, so the request is treated as
	 * offline instead of failing.
	 */
	private void startIfConnected(int msg_id, Thread thread) {
		ConnectivityManager connManager		= null;
		NetworkInfo network_info			= null;
		boolean is_connecting				= false;
		
		try {
			connManager		= (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			network_info	= connManager.getActiveNetworkInfo();
			is_connecting	= (network_info != null && network_info.isConnectedOrConnecting());
		} catch (Exception e) {}
		
		if (is_connecting) thread.start();
		else {
			// The immediate error has the same shape as the one Reader.run posts: what is
			// MSG_ERROR, obj is the tagged id and arg1 is a string resource; for example, msg_id 7
			// gives obj " (7)".
			Message message	= handler.obtainMessage();
			message.what	= TLBaseActivity.MSG_ERROR;
			message.obj		= " (" + msg_id + ")";
			message.arg1	= R.string.alert_no_connection;
			handler.sendMessage(message);
		}
	}
	
	public void reload() {
	}
	
	/**
	 * One fetch job per thread; its fields are set once in a constructor, except arg1, which run
	 * overwrites on failure.
	 */
	private class Reader implements Runnable {
		private int msg_id;
		private int arg1, arg2;
		private int format;
		private String url;
		private String header;
		
		/**
		 * header stays null with this constructor, so it only suits formats other than
		 * FORMAT_HEAD.
		 */
		public Reader(String url, int msg_id, int arg1, int arg2, int format) {
			this.url	= url;
			this.msg_id	= msg_id;
			this.arg1	= arg1;
			this.arg2	= arg2;
			this.format	= format;
		}
		
		public Reader(String url, int msg_id, String header, int arg1, int arg2, int format) {
			this.url	= url;
			this.msg_id	= msg_id;
			this.header	= header;
			this.arg1	= arg1;
			this.arg2	= arg2;
			this.format	= format;
		}
		
		/**
		 * getResponseCode sends the request, so the returned connection already holds its
		 * response. At most one redirect (301, 302 or 303) is followed through the Location
		 * header; any other non-200 status, or a second redirect, ends in ConnectException.
		 * Example: 302 then 200 returns the second connection, while 302 then 302 throws.
		 */
		private HttpURLConnection getConnection() throws ConnectException {
			HttpURLConnection conn = null;
			int responseCode = 0;
			boolean redirect = false;
			try {
				conn = (HttpURLConnection)new URL(url).openConnection();
				responseCode = conn.getResponseCode();
			} catch (Exception e) { throw new ConnectException(); }

			// redirect
			if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
					responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
					responseCode == HttpURLConnection.HTTP_SEE_OTHER )
				redirect = true;
			else if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new ConnectException();
			}

			if (redirect) {
				try {
					String newUrl = conn.getHeaderField("Location");
					conn = (HttpURLConnection)new URL(newUrl).openConnection();
					responseCode = conn.getResponseCode();
				} catch (Exception e) { throw new ConnectException(); }

				if (responseCode != HttpURLConnection.HTTP_OK) {
					throw new ConnectException();
				}
			}
			return conn;
		}

		/**
		 * Every failure, including errors while reading the body, is reported as ConnectException,
		 * so run shows the no-connection alert.
		 */
		private String getData() throws ConnectException {
			Log.d("DataReader#getData", "url " + url);

			HttpURLConnection conn = getConnection();

			InputStream is = null;
			try {
				is = new BufferedInputStream(conn.getInputStream());
				return uncompressInputStream(is);
			} catch (Exception e) { throw new ConnectException(); }
		}

		/**
		 * Bypasses getConnection, so no status or redirect check is made; getHeaderField sends the
		 * request and yields null when the header is absent.
		 */
		private String getHeader(String header) throws ConnectException {
			Log.d("DataReader#getHeader", "url " + url);

			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection)new URL(url).openConnection();
				return conn.getHeaderField(header);
			} catch (Exception e) {
				throw new ConnectException();
			}
		}

		/**
		 * Reads the stream as UTF-8 text line by line and rejoins the lines with "\n", so CRLF
		 * endings become LF and any non-empty result ends with a newline; for example, "a\r\nb"
		 * becomes "a\nb\n".
		 */
		private String uncompressInputStream(InputStream is) throws IOException {
			InputStreamReader inputStreamReader = null;
			BufferedReader reader = null;

			StringBuilder builder = new StringBuilder();
			try {
				inputStreamReader = new InputStreamReader(is,"UTF-8");
				reader = new BufferedReader(inputStreamReader);
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line + "\n");
				}
			}
			finally {
				try {
					if(inputStreamReader != null) {
						inputStreamReader.close();
					}
					if(reader != null) {
						reader.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return builder.toString();

		}

		/**
		 * Parser configuration and parse failures become SAXException, which run reports as a data
		 * error, while fetch failures pass through as ConnectException and show the no-connection
		 * alert.
		 */
		private Document getXML() throws SAXException, ConnectException {
			String data = getData();
			
			try {
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder documentBuilder				= documentBuilderFactory.newDocumentBuilder();
				InputSource inputSource						= new InputSource();
				inputSource.setCharacterStream(new StringReader(data));
				return documentBuilder.parse(inputSource);
			}
			catch (ParserConfigurationException e) { throw new SAXException(); }
			catch (IOException e) { throw new SAXException(); }
		}
		
		
		private byte[] getUnzippedData() throws ConnectException {
			Log.d("DataReader#getData", "url " + url);

			HttpURLConnection conn = getConnection();

			InputStream is = null;
			try {
				is = new BufferedInputStream(conn.getInputStream());
				return uncompressZippedInputStream(is);
			} catch (Exception e) { throw new ConnectException(); }
		}
		
		
		// returns the content of the first zip entry, or null if the archive is empty
		private byte[] uncompressZippedInputStream(InputStream is) throws IOException {

			byte []output = null;
			ZipInputStream zin = null;
			try {
				zin = new ZipInputStream(new BufferedInputStream(is));
				ZipEntry ze = null;
				// The inner loop copies 1024-byte chunks until read returns -1 at the end of the
				// entry, and the break then stops after the first entry, so later entries are
				// never read.
				byte[] buffer = new byte[1024];
				while ((ze = zin.getNextEntry()) != null) {
					ze.getName();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();

					int count;

					while ((count = zin.read(buffer)) != -1) {
						baos.write(buffer, 0, count);
					}

					output = baos.toByteArray();
					baos.close();
					zin.closeEntry();
					break;
				}
			}
			finally {
				if(zin != null) {
					try {
						zin.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return output;
		}
			
		/**
		 * Unlike getXML, every failure here becomes SAXException, including connection failures
		 * and the NullPointerException from new String on the null an empty archive yields, so run
		 * reports all of them as data errors.
		 */
		private Document getUNZIPPEDXML() throws SAXException, ConnectException {
			try {
				byte[] unZippedData = getUnzippedData();
				String myData = new String(unZippedData, "UTF-8");
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder documentBuilder				= documentBuilderFactory.newDocumentBuilder();
				InputSource inputSource						= new InputSource();
				inputSource.setCharacterStream(new StringReader(myData));
				return documentBuilder.parse(inputSource);
			} catch (Exception e) {
				throw new SAXException();
			}
		}
		
		@Override
		public void run() {
			boolean error		= false;
			Object result		= null;
			
			try {
				switch (format) {
					case FORMAT_XML:
						result = getXML();
						break;
					case FORMAT_PLAIN:
						result = getData();
						break;
					case FORMAT_RSS:
						// RSS uses the same XML fetch and parse, and RSSParser.parse turns the
						// Document into the delivered result.
						result = RSSParser.parse(getXML());
						break;
					case FORMAT_ZIPPED_XML:
						result = getUNZIPPEDXML();
						break;
					case FORMAT_HEAD:
						result = getHeader(header);
						break;
				}
			} catch (ConnectException e) {
				error	= true;
				result	= " (" + msg_id + ")";
				arg1	= R.string.alert_no_connection;
			} catch (SAXException e) {
				error	= true;
				result	= " (" + msg_id + ")";
				arg1	= R.string.alert_data_error;
			}
			
			if (msg_id == TLBaseActivity.MSG_DISCARD) return; // result is not delivered for this id
			
			Message message	= handler.obtainMessage();
			// On success what carries the caller's msg_id so the handler can dispatch by request;
			// arg2 is 0 with every caller shown.
			message.what	= (error) ? TLBaseActivity.MSG_ERROR : msg_id;
			message.obj		= result;
			message.arg1	= arg1;
			message.arg2	= arg2;
			handler.sendMessage(message);
		}
	}
}
