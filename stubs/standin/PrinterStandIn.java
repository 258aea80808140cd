package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for a network printer (a device these machines lack). It listens on 127.0.0.1 and
 * takes jobs the way a printer does: RAW (the bytes until the peer closes), LPR (the server side
 * of RFC 1179's "receive job": it acknowledges the command, the control file and the data file and
 * keeps both) and BJNP as transport.BJNP sends it (a 16-byte header with the length, then the
 * data). Each job is written to the given folder and reported with one line on standard output:
 * protocol, queue, job name, byte count, file.
 *
 * Start it with: java stubs/standin/PrinterStandIn.java raw=9100 lpr=1515 bjnp=8611 dir=target/jobs
 * Tests start it in-process; a port of 0 takes any free one.
 */
public class PrinterStandIn implements Closeable {

	public static class Job {
		public final String protocol, queue, name;
		public final byte[] data;
		/** the LPR control file, null for the other protocols */
		public final String control;
		public final File file;

		Job(String protocol, String queue, String name, byte[] data, String control, File file) {
			this.protocol = protocol;
			this.queue = queue;
			this.name = name;
			this.data = data;
			this.control = control;
			this.file = file;
		}

		@Override
		public String toString() {
			return protocol + " queue=" + queue + " name=" + name + " bytes=" + data.length + " file=" + file;
		}
	}

	final File _dir;
	final List<ServerSocket> _servers = new ArrayList<ServerSocket>();
	final LinkedBlockingQueue<Job> _jobs = new LinkedBlockingQueue<Job>();
	int _jobCount;

	public PrinterStandIn(File dir) {
		_dir = dir;
		dir.mkdirs();
	}

	/** listens for one protocol (RAW, LPR or BJNP) and returns the port it got */
	public int listen(final String protocol, int port) throws IOException {
		final ServerSocket server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
		_servers.add(server);
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket s = server.accept();
						new Thread(new Runnable() {
							public void run() { serve(protocol, s); }
						}).start();
					} catch (IOException e) {
						// closed
					}
				}
			}
		}, protocol + " listener " + server.getLocalPort());
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	/** the next job received, or null when none came within the time */
	public Job takeJob(long millis) throws InterruptedException {
		return _jobs.poll(millis, TimeUnit.MILLISECONDS);
	}

	@Override
	public void close() throws IOException {
		for (ServerSocket s : _servers)
			s.close();
	}

	void serve(String protocol, Socket s) {
		try {
			InputStream in = s.getInputStream();
			if ("RAW".equals(protocol))
				received(protocol, "-", "-", readAll(in), null);
			else if ("BJNP".equals(protocol))
				serveBjnp(new DataInputStream(in));
			else
				serveLpr(in, s.getOutputStream());
		} catch (IOException e) {
			System.out.println(protocol + " job failed: " + e);
		} finally {
			try { s.close(); } catch (IOException e) { }
		}
	}

	void serveBjnp(DataInputStream in) throws IOException {
		byte[] header = new byte[16];
		in.readFully(header);
		if (header[0] != 'B' || header[1] != 'J' || header[2] != 'N' || header[3] != 'P')
			throw new IOException("not a BJNP header");
		int length = ((header[12] & 255) << 24) | ((header[13] & 255) << 16) | ((header[14] & 255) << 8) | (header[15] & 255);
		byte[] data = new byte[length];
		in.readFully(data);
		received("BJNP", "-", "-", data, null);
	}

	/** RFC 1179: "\2queue\n", then "\2count cfA...\n" and "\3count dfA...\n" subcommands */
	void serveLpr(InputStream in, OutputStream out) throws IOException {
		String command = readLine(in);
		if (command == null || command.charAt(0) != 2)
			throw new IOException("not a receive job command: " + command);
		String queue = command.substring(1);
		out.write(0);
		String control = null;
		byte[] data = null;
		String line;
		while ((line = readLine(in)) != null) {
			int code = line.charAt(0);
			if (code == 1)
				return; // abort job
			int count = Integer.parseInt(line.substring(1, line.indexOf(' ')));
			out.write(0);
			byte[] file = new byte[count];
			new DataInputStream(in).readFully(file);
			if (in.read() != 0)
				throw new IOException("file not ended by a zero byte");
			out.write(0);
			if (code == 2)
				control = new String(file, "ISO-8859-1");
			else
				data = file;
		}
		String name = "-";
		for (String l : control.split("\n"))
			if (l.startsWith("J"))
				name = l.substring(1);
		received("LPR", queue, name, data, control);
	}

	synchronized void received(String protocol, String queue, String name, byte[] data, String control) throws IOException {
		File file = new File(_dir, "job-" + (++_jobCount) + ".prn");
		write(file, data);
		if (control != null)
			write(new File(_dir, "job-" + _jobCount + ".cf"), control.getBytes("ISO-8859-1"));
		Job job = new Job(protocol, queue, name, data, control, file);
		System.out.println(job);
		_jobs.add(job);
	}

	static void write(File file, byte[] data) throws IOException {
		try (FileOutputStream os = new FileOutputStream(file)) {
			os.write(data);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) >= 0)
			buf.write(b, 0, n);
		return buf.toByteArray();
	}

	/** a line up to '\n', null at the end of the stream */
	static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0)
				return sb.length() == 0 ? null : sb.toString();
			sb.append((char)c);
		}
		return sb.toString();
	}

	/** args: raw=PORT lpr=PORT bjnp=PORT dir=FOLDER, each optional */
	public static void main(String[] args) throws Exception {
		String dir = "printer-jobs";
		for (String a : args)
			if (a.startsWith("dir="))
				dir = a.substring(4);
		PrinterStandIn printer = new PrinterStandIn(new File(dir));
		for (String a : args) {
			String[] kv = a.split("=", 2);
			if (!kv[0].equals("dir"))
				System.out.println(kv[0].toUpperCase() + " on 127.0.0.1:" + printer.listen(kv[0].toUpperCase(), Integer.parseInt(kv[1])));
		}
		System.out.println("jobs go to " + new File(dir).getAbsolutePath());
		Thread.currentThread().join();
	}
}
