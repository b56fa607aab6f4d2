/*
 * JUnit tests for the four classifier programs, run against the shipped config, properties and
 * price sample. The one-time setup builds a training file from the sample and then trains a model
 * from it, keeping the paths in static fields that every test reads. The tests check the decoder's
 * printed output, the socket server's line protocol, and the exit status when a required config
 * key is missing. They also drive ClassifierDataManager and ClassifierServer bar by bar. config()
 * writes per-test copies of the config that point at the model trained here.
 */
import edu.stanford.nlp.classify.Classifier;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The four programs on the shipped config, properties and sample, and the rules they rest on
public class ClassifierTest {
  /**
   * As a class rule, one folder serves all tests and is removed after the last one; it holds the
   * training file, the model and every config copy.
   */
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
  static String train, model;
  /**
   * One bar per line, with the timestamp as the first space-separated field.
   */
  static List<String> bars;

  @BeforeClass
  public static void makeTrainingEntriesAndModel() throws Exception {
    train = new File(tmp.getRoot(), "train.txt").getPath();
    model = new File(tmp.getRoot(), "classifier.model").getPath();
    bars = Files.readAllLines(Paths.get("sample/prices.txt"));
    // This must run before the trainer, which reads the training file written here.
    ClassifierDataManager.main(new String[] {"classifier.config", "sample/prices.txt", train});
    ClassifierTrainer.main(new String[] {"classifier.prop", train, model});
  }

  // A copy of classifier.config with the model made here and key set to value; a null value drops the key
  static String config(String key, String value) throws Exception {
    List<String> lines = new ArrayList<>();
    for (String line : Files.readAllLines(Paths.get("classifier.config"))) {
      // The key is the text before the first '='; a line without '=' is compared as a whole.
      String k = line.split("=")[0].trim();
      if (k.equals("modelFileName")) line = "modelFileName = " + model;
      // A dropped key becomes an empty line rather than being removed.
      if (k.equals(key)) line = value == null ? "" : key + " = " + value;
      lines.add(line);
    }
    // newFile gives a fresh unique name on each call, so copies made in one test never overwrite
    // each other.
    File f = tmp.newFile();
    Files.write(f.toPath(), lines);
    return f.getPath();
  }

  @Test
  public void job1WritesAnEntryPerBarOnceLookbackPlusTwoAreHeld() throws Exception {
    List<String> entries = Files.readAllLines(Paths.get(train));
    // The first entry is stamped 1421793180000, three minutes after the first bar. This, with the
    // lookback=1 test below, fits four bars yielding no entry.
    assertEquals(bars.size() - 4, entries.size());
    assertEquals("noaction\t0.0\t-1\t-2\t0\t1421793180000\t1.162070\t1.162020\t0.000050", entries.get(0));
    assertTrue(entries.stream().anyMatch(e -> e.startsWith("action\t")));
  }

  @Test
  public void job2SavesATrainedClassifier() throws Exception {
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(model))) {
      Classifier<?, ?> clr = (Classifier<?, ?>) in.readObject();
      // The model must know exactly the two labels action and noaction.
      assertEquals(2, clr.labels().size());
    }
  }

  @Test
  public void job3PrintsEachLineWithLabelAndProbability() throws Exception {
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    // Output is captured with autoflush, and the finally block restores the real stdout even if
    // the decoder throws.
    System.setOut(new PrintStream(printed, true));
    try {
      ClassifierDecoder.main(new String[] {"classifier.prop", model, train});
    } finally {
      System.setOut(stdout);
    }
    List<String> entries = Files.readAllLines(Paths.get(train));
    // Splitting on "\n" assumes LF line endings in the decoder's output.
    String[] lines = printed.toString().split("\n");
    assertEquals(entries.size(), lines.length);
    for (int i = 0; i < lines.length; i++) {
      assertTrue(lines[i].startsWith(entries.get(i) + "\t"));
      String[] rest = lines[i].substring(entries.get(i).length() + 1).split("\t");
      assertTrue(rest[0].equals("action") || rest[0].equals("noaction"));
      // With two labels, the chosen label is the likelier one, so its probability lies in [0.5,
      // 1].
      assertTrue(Double.parseDouble(rest[1]) >= 0.5 && Double.parseDouble(rest[1]) <= 1.0);
    }
  }

  // Starts ClassifierServer.main on a free loopback port and returns that port once it accepts
  static int serve(Thread[] server) throws Exception {
    int port;
    // Port 0 lets the OS pick a free port, and the socket is closed so the server can bind it.
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    String cfg = config("portNumber", "" + port);
    server[0] = new Thread(() -> {
      // Runnable cannot throw checked exceptions, so they are wrapped.
      try { ClassifierServer.main(new String[] {cfg}); } catch (Exception e) { throw new RuntimeException(e); }
    });
    // A daemon thread cannot keep the test JVM alive if the server never exits.
    server[0].setDaemon(true);
    server[0].start();
    // Probes up to 100 times, 100 ms apart, about 10 seconds in all.
    for (int i = 0; i < 100; i++) {
      try (Socket probe = new Socket("localhost", port)) { return port; } catch (Exception e) { Thread.sleep(100); }
    }
    throw new AssertionError("server did not listen");
  }

  static String ask(PrintWriter out, BufferedReader in, String line) throws Exception {
    out.println(line);
    // readLine returns null once the server closes the connection.
    return in.readLine();
  }

  @Test
  public void job4ServerAnswersModelIdBarsAndExit() throws Exception {
    Thread[] server = new Thread[1];
    int port = serve(server);
    try (Socket s = new Socket("localhost", port)) {
      // The read timeout makes a silent server fail the test instead of blocking it.
      s.setSoTimeout(10000);
      PrintWriter out = new PrintWriter(s.getOutputStream(), true);
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
      assertEquals("pricemove1", ask(out, in, "modelID"));
      // Until enough bars are held, each reply is the bar's own timestamp plus insufficientData.
      for (int i = 0; i < 3; i++)
        assertEquals(bars.get(i).split(" ")[0] + " insufficientData", ask(out, in, bars.get(i)));
      assertTrue(ask(out, in, bars.get(3)).matches("1421793180000 (no)?action"));
      out.println("exit");
      // "exit" should stop the server thread; join waits at most 10 seconds.
      server[0].join(10000);
      assertFalse(server[0].isAlive());
    }
  }

  @Test
  public void serverDropsAConnectionOnANonNumberAndAnswersTheNext() throws Exception {
    Thread[] server = new Thread[1];
    int port = serve(server);
    // The first connection sends "x" where a number belongs and expects the connection closed with
    // no reply. The second connection proves the server still answers, then stops it.
    for (String first : new String[] {"1421793000000 x 1 2 3", "modelID"}) {
      try (Socket s = new Socket("localhost", port)) {
        s.setSoTimeout(10000);
        PrintWriter out = new PrintWriter(s.getOutputStream(), true);
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        assertEquals(first.equals("modelID") ? "pricemove1" : null, ask(out, in, first));
        out.println("exit");
      }
    }
    server[0].join(10000);
    assertFalse(server[0].isAlive());
  }

  static Process run(String... programAndArgs) throws Exception {
    // A child JVM with the same classpath lets the test read the exit status without the program's
    // exit ending the test JVM.
    List<String> command = new ArrayList<>(Arrays.asList(
      Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path")));
    command.addAll(Arrays.asList(programAndArgs));
    // Merging stderr into stdout finds "Error" whichever stream it was printed on.
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    // exitValue throws if the process is still running, so the wait must succeed first.
    assertTrue(p.waitFor(60, TimeUnit.SECONDS));
    return p;
  }

  @Test
  public void job5ConfigWithoutARequiredKeyExitsWithStatusOne() throws Exception {
    Process manager = run("ClassifierDataManager", config("lookback", null), "sample/prices.txt", tmp.getRoot() + "/none.txt");
    assertEquals(1, manager.exitValue());
    assertTrue(new String(manager.getInputStream().readAllBytes()).contains("Error"));
    Process server = run("ClassifierServer", config("portNumber", null));
    assertEquals(1, server.exitValue());
    assertTrue(new String(server.getInputStream().readAllBytes()).contains("Error"));
  }

  static String bar(int minute, String open) {
    // Bars are one minute (60000 ms) apart from the sample's first timestamp; only the open
    // varies.
    return (1421793000000L + 60000L * minute) + " " + open + " 1.1 0.9 1.0";
  }

  @Test
  public void makeTrainNeedsLookbackPlusTwoBarsInARowAndLabelsAndClipsMoves() throws Exception {
    ClassifierDataManager m = new ClassifierDataManager(config("lookback", "1"));
    assertEquals("", m.makeTrain(bar(0, "1.00000")));
    assertEquals("", m.makeTrain(bar(1, "1.00100")));
    // The entry is stamped with the previous bar. A rise of 0.001 from bar 0 to bar 1 shows as 5,
    // so moves are clipped.
    assertTrue(m.makeTrain(bar(2, "1.00108")).startsWith("action\t0.0\t5\t1421793060000\t"));
    // The rise of 0.00008 shows as 0, and the label is noaction.
    assertTrue(m.makeTrain(bar(3, "1.00008")).startsWith("noaction\t0.0\t0\t"));
    // The fall of 0.001 is clipped to -5.
    assertTrue(m.makeTrain(bar(4, "1.00014")).startsWith("noaction\t0.0\t-5\t"));
    // Minute 5 is skipped, so the run of consecutive bars restarts and nothing is written.
    assertEquals("", m.makeTrain(bar(6, "1.00100")));
  }

  @Test
  public void makeInputNeedsLookbackPlusOneBars() throws Exception {
    ClassifierDataManager m = new ClassifierDataManager(config("lookback", "1"));
    assertEquals("", m.makeInput(bar(0, "1.00000")));
    // The fall of 0.00035 shows as -3, and the label is unknown because the following bar is not
    // yet known.
    assertEquals("unknown\t0.0\t-3", m.makeInput(bar(1, "0.99965")));
  }

  @Test
  public void decisionOfWaitsForDataAndTurnsAnUnlikelyActionIntoNoaction() throws Exception {
    // Threshold 0.0 keeps every action, and 1.0 turns every action into noaction.
    ClassifierServer any = new ClassifierServer(config("probthreshold", "0.0"));
    ClassifierServer none = new ClassifierServer(config("probthreshold", "1.0"));
    assertEquals("1421793000000 insufficientData", any.decisionOf(bars.get(0)));
    // The first bar is also fed to the second server so both hold the same history.
    none.decisionOf(bars.get(0));
    boolean sawAction = false;
    for (String line : bars.subList(1, bars.size())) {
      String decision = any.decisionOf(line);
      sawAction |= decision.endsWith(" action");
      // The two servers must agree except that action becomes noaction.
      assertEquals(decision.replace(" action", " noaction"), none.decisionOf(line));
    }
    assertTrue(sawAction);
  }
}
