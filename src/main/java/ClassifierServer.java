import edu.stanford.nlp.classify.Classifier;
import edu.stanford.nlp.classify.ColumnDataClassifier;
import edu.stanford.nlp.ling.Datum;
import edu.stanford.nlp.stats.Distribution;
import edu.stanford.nlp.util.ErasureUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 *  ClassifierServer class - create a simple server for a classifier model
 *  which comminicates with client for the label of given object (time, open, high, low, close)
*/

class ClassifierServer {
  private ColumnDataClassifier cdcr;
  private FileInputStream fis;
  private ObjectInputStream ois;
  private Classifier<String, String> clr;  // "classifier" class is given from Stanford lib
  private int portNumber;
  private ClassifierDataManager dmanager;
  private double probThreshold;
  private String action;
  private String noaction;
  private String modelID;
   
  public static void main (String[] args) throws IOException, ClassNotFoundException {

    // Check command line arguments.
    if (args.length != 1) {
      System.err.println("Usage: ClassifierServer configFileName");
      System.exit(0);
    }

    String configFileName=args[0];  // config file name
    ClassifierServer server =    // Create a server from the config file
    	new ClassifierServer(configFileName);

    ServerSocket serverSocket = null;
    Socket clientSocket = null;
    PrintWriter out = null;
    BufferedReader in = null;
    int portNumber = server.getPortNumber();
    try {
    	serverSocket = new ServerSocket(portNumber);
    }
    catch (IOException e) {
	    System.err.println(e);
	    System.exit(1);
    }

    System.out.println("Waiting for connection at port " + portNumber);
    boolean keepGoing = true;
    try {
    while (keepGoing) {
      clientSocket = serverSocket.accept();
      String host = clientSocket.getInetAddress().getHostName();
      System.out.println("Connection received from " + host);

      in = new BufferedReader(
      new InputStreamReader(clientSocket.getInputStream()));

      // PrintWriter object for sending output to the client
      // Set to auto flush the PrintWriter buffer when receiving
      // the newline constant is sent
      out = new PrintWriter(clientSocket.getOutputStream(), true);
      out.flush();

      System.out.println("Connection successful");

      while (true) {
        String line = in.readLine();
        System.out.println("Received: >>>" + line + "<<<");
        if (line == null) break;
	// line checker
	if (line.equals("modelID")){
		out.println(server.getModelID());
		continue;
	} 
	if (line.equals("exit")){
		keepGoing = false;
		break;
	}
	String decision;
	try {
		decision = server.decisionOf(line);
	}
	catch (NumberFormatException e) {
		System.out.println(e);
		break;
	}
        out.println(decision);  // send the decision
      }
      clientSocket.close();  // drop the connection

    }
    }catch (IOException e) {System.out.println(e);}

    serverSocket.close();
  }

  public ClassifierServer(String propFileName, String modelFileName) throws IOException, ClassNotFoundException{
  	initialize(propFileName, modelFileName);
  }

  public void initialize(String propFileName, String modelFileName) throws IOException, ClassNotFoundException{
    cdcr =
      new ColumnDataClassifier(propFileName);  // Create a variable 
                                                   // cdcr which is to be a ColumnDataClassifier

    // Get trained model from a model file
    fis = new FileInputStream(modelFileName);
    ois = new ObjectInputStream(fis);
    clr = ErasureUtils.<Classifier<String, String>>uncheckedCast(ois.readObject());
    ois.close();
    fis.close();
  }

  public ClassifierServer(String configFileName) throws IOException, ClassNotFoundException{
    BufferedReader in = new BufferedReader(new FileReader(configFileName));
    String line;
    
    String pmodelID = null;
    String propFileName = null;
    String modelFileName = null;
    int pportNumber = 0;
    int plookback = 0;
    int ptimeinterval = 0;
    double pprobThreshold = 0.0;

    while ((line = in.readLine()) != null) {
    	if (line.matches("^#")) continue; 
    	String[] fl = line.split("=");  // key=value, whitespace around either part is removed
    	if (fl.length == 2){
    		fl[0] = fl[0].replaceAll("\\s","");
    		fl[1] = fl[1].replaceAll("\\s","");
    		if (fl[0].equals("modelID")) pmodelID = fl[1];
    		else if (fl[0].equals("propFileName")) propFileName = fl[1];
    		else if (fl[0].equals("modelFileName")) modelFileName = fl[1];
    		else if (fl[0].equals("portNumber")) pportNumber = Integer.parseInt(fl[1]);
    		else if (fl[0].equals("lookback")) plookback = Integer.parseInt(fl[1]);
    		else if (fl[0].equals("timeinterval")) ptimeinterval = Integer.parseInt(fl[1]);
    		else if (fl[0].equals("probthreshold")) pprobThreshold = Double.parseDouble(fl[1]);
    	}
    		
    }
    in.close();

    portNumber = 0;
    if (pmodelID != null && propFileName != null && modelFileName != null && pportNumber > 1000){
    	System.out.println("Start ClassifierServer with:");
    	System.out.println("\tmodelID = " + pmodelID + "\n\tpropFileName = " + propFileName);
    	System.out.println("\tmodelFileName = " + modelFileName + "\n\tportNumber = " + pportNumber);
    	System.out.println("\tprobthreshold = " + pprobThreshold);

    	modelID = pmodelID;
    	initialize(propFileName, modelFileName);
   		setPortNumber(pportNumber);
    	dmanager = new ClassifierDataManager(configFileName);
    	probThreshold = pprobThreshold;
        action = dmanager.getAction();
        noaction = dmanager.getNoAction();
    }
    else{
    	System.out.println("Error: Server requires parameter propFileName, modelFileName, portNumber, lookback, or timeinterval");
    	System.exit(1);
    }
  }


  public int getPortNumber(){
  	return portNumber;
  }

  public void setPortNumber(int pportNumber){
  	portNumber = pportNumber;
  }

  public String getModelID(){
  	return modelID;
  }

  /* Returns "<timestamp> <decision>", or "<timestamp> insufficientData" when the
     data buffer does not yet hold lookback earlier points. An action decision whose
     probability is below probThreshold is replaced by noaction. */
  public String decisionOf(String line){  // line has 5 values
    Datum<String, String> d = null;
    String decision = null;
    String finalDecision = null;
    double prob = -1.0;
    String info_insufficientData = "insufficientData";

      
    // Feed input to dmanager
    // Get input entry from dmanager
    // Classify it, output result to client
    String inputEntry  = dmanager.makeInput(line);
    long timestamp = dmanager.getLastTimestamp();
    String decision_timestamp = timestamp + " " + info_insufficientData;
    if (inputEntry.equals("")) return decision_timestamp;

    d = cdcr.makeDatumFromLine(inputEntry);
    decision = clr.classOf(d);  // This was a readobject from file
    prob = Distribution.distributionFromLogisticCounter(clr.scoresOf(d)).probabilityOf(decision);

    finalDecision = decision;
    if (finalDecision.equals(action)){
    	if (prob < probThreshold) finalDecision = noaction;
    }
    
    System.out.println(line + "\n" + timestamp + "\t" + inputEntry + "\t" + finalDecision + "\t" + decision + "\t" + prob);
    return timestamp + " " + finalDecision;
  }

}
