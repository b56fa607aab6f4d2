import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

// Read config file
// Mange data points
// Make input or training entries for classifier
//
class ClassifierDataManager{
	private HashMap<Long, dataPoint> data;
	private int lookback;
	private int timeinterval;
	private double[] ppopens;
	private long[] times;
	private double[] opens;
	private double flagthreshold;
	private String action;
	private String noaction;
	private dataPoint currentdp;
	private String propFileName;

	private class dataPoint{
		// 1421793000000            1.16237     1.16358     1.16182 	1.16268    {Time (UTC), Open, High, Low, Close}
		long utc;
		double open;
		double close;
		double max;
		double min;
		double ppopen;
		
		public dataPoint(long n_utc, double n_open, double n_close,
				  		 double n_max, double n_min){
			utc   = n_utc;
			open  = n_open;
			close = n_close;
			max   = n_max;
			min   = n_min; 
			ppopen = 10000*open;
	  	}

		public dataPoint(String line) throws NumberFormatException{
			String[] fl = line.split("\\s+");
			if (fl.length == 5){
				utc    = Long.parseLong(fl[0]);
				open   = Double.parseDouble(fl[1]);
				max    = Double.parseDouble(fl[2]);
				min    = Double.parseDouble(fl[3]);
				close  = Double.parseDouble(fl[4]);
				ppopen = 10000*open;
			}
		}
		
		long getTime(){
			return utc;
		}
		
		double getOpen(){
			return open;
		}

		double getClose(){
			return close;
		}

		double getMax(){
			return max;
		}

		double getMin(){
			return min;
		}

		double getPPOpen(){
			return ppopen;
		}
	}

	public static void main (String[] args) throws IOException, ClassNotFoundException{
		// This example reads a configuration file, and a csv file, and exports a training file

		// Check command line arguments.
		if (args.length != 3) {
			System.err.println("Usage: ClassifierDataManager configFileName csvFN trainFN");
			System.exit(0);
		}

		String configFileName=args[0];     // Path to config file
		String inputFileName=args[1];      // Path to file with input entries that are used to generate
                                               // feature vectors
		String outputFileName=args[2];     // Path to file with training entries

		ClassifierDataManager manager =    // Create a class for generating training and input entries
			new ClassifierDataManager(configFileName);

		BufferedReader in = new BufferedReader(new FileReader(inputFileName));
		BufferedWriter out = new BufferedWriter(new FileWriter(outputFileName));
		System.out.println("\nRead file: " + inputFileName);
		String line;

		while ((line = in.readLine()) != null) {
			String fv = manager.makeTrain(line);
			if (!fv.equals("")) out.write(fv + "\n");
		}
		    
		System.out.println("Write file: " + outputFileName + "\n");
		in.close();
		out.close();
	}

	public ClassifierDataManager(String configFileName) throws IOException, ClassNotFoundException{
		initializeDataManager(configFileName, 100000);
	}

	public ClassifierDataManager(String configFileName, int mapSize) throws IOException, ClassNotFoundException{
		initializeDataManager(configFileName, mapSize);
	}

	public void initializeDataManager(String configFileName, int mapSize) throws IOException, ClassNotFoundException{
		BufferedReader in = new BufferedReader(new FileReader(configFileName));
		String line;

		String ppropFileName = null;
		String paction = null;
		String pnoaction = null;
		int plookback = 0;
		int ptimeinterval = 0;

		while ((line = in.readLine()) != null) {
			if (line.matches("^#")) continue;
			String[] fl = line.split("=");  // key=value, whitespace around either part is removed
			if (fl.length == 2){
				fl[0] = fl[0].replaceAll("\\s","");
				fl[1] = fl[1].replaceAll("\\s","");
				if (fl[0].equals("propFileName")) ppropFileName = fl[1];
				else if (fl[0].equals("lookback")) plookback = Integer.parseInt(fl[1]);
				else if (fl[0].equals("timeinterval")) ptimeinterval = Integer.parseInt(fl[1]);
				else if (fl[0].equals("action")) paction = fl[1];
				else if (fl[0].equals("noaction"))  pnoaction = fl[1];
			}	    	
		}
		in.close();

		propFileName = "";
		if (ppropFileName != null && plookback > 0 && ptimeinterval > 0 && paction != null && pnoaction != null){
			System.out.println("ClassifierDataManager:\n\tpropFileName = " + ppropFileName +
				"\n\tlookback = " + plookback +  "\n\ttimeinterval = " + ptimeinterval);
			System.out.println("\taction = " + paction +  "\n\tnoaction = " + pnoaction);

			propFileName = ppropFileName;
			setLookback(plookback);
			setTimeinterval(ptimeinterval);
			action = paction;
			noaction = pnoaction;
			ppopens = new double[lookback+2];  // Keep 2 more entries to generate training entry
			times = new long[lookback+2];
			opens = new double[lookback+2];		
		}
		else{
			System.err.println("Error: Server can not be started without propFileName, lookbakc, and timeinterval");
			System.exit(1);
		}

		data = new HashMap<Long, dataPoint>(mapSize);
		flagthreshold = 0.00007;
	}


	public void setLookback(int plookback){
		lookback = plookback;
	}

	public void setTimeinterval(int ptimeinterval){
		timeinterval = ptimeinterval;
	}

	public long getLastTimestamp(){
		return currentdp.getTime();
	}
	
	public double getLastOpen(){
		return currentdp.getOpen();
	}

	public double getLastClose(){
		return currentdp.getClose();
	}

	public String getPropertyFileName(){
		return propFileName;
	}

	public String getAction(){
		return action;
	}

	public String getNoAction(){
		return noaction;
	}

	public String makeInput(String line){
		dataPoint mapMinusx;  // Vector data entry from map

		dataPoint dp = new dataPoint(line);           // New dataPoint
		currentdp = dp;
		long time = dp.getTime();
		data.put(time, dp);
		
		// Collect the current point and lookback earlier points, newest first (index 0 is now)
		int count = 0;
		for (int j=0; j<=lookback; j++){
			long c = time - timeinterval*j;                    // earlier time points
			if (data.containsKey(c)){
				mapMinusx = data.get(c);
				ppopens[j] = mapMinusx.getPPOpen();
				times[j] = mapMinusx.getTime();
				opens[j] = mapMinusx.getOpen();
				count++;
			}
			else break;
		}		

	 	String id_label = "";
		if (count == lookback+1){
			id_label = "unknown\t0.0";		          // Strings are not vector features	
			for (int i=0; i<lookback; i++){
				int temp = (int)(ppopens[i]-ppopens[i+1]); // Cast it as integer, change int to double if needed
				if (temp > 5) temp = 5;                    // Avoiding tail events
				else if (temp < -5) temp = -5;
				id_label += "\t" + temp;
			}
		}

		return id_label;
	}

	public String makeTrain(String line){
		dataPoint mapMinusx;  // Vector data entry from map
		String trainEntry = null; // Input string that fits property file

		String advicetag = "up";                      // advice tag
		dataPoint dp = new dataPoint(line);           // New dataPoint
		long time = dp.getTime();
		data.put(time, dp);

	// Collect the current point and lookback+1 earlier points, newest first (index 0 is now)
	int count = 0;
	for (int j=0; j<=lookback+1; j++){
		long c = time - timeinterval*j;                    // earlier time points
		if (data.containsKey(c)){
			mapMinusx = data.get(c);
			ppopens[j] = mapMinusx.getPPOpen();
			times[j] = mapMinusx.getTime();
			opens[j] = mapMinusx.getOpen();
			count++;
		}
		else break;
	}		

	trainEntry = "";
	if (count == lookback+2){
		double openpricechange = opens[0]-opens[1];
		String id_label_rest = null;
		if (openpricechange > flagthreshold) advicetag = action;
		else advicetag = noaction;
		id_label_rest = advicetag + "\t0.0";		               // Strings are not vector features	

		for (int i=1; i<=lookback; i++){
			int temp = (int)(ppopens[i]-ppopens[i+1]); // Cast it as integer, change int to double if needed
			if (temp > 5) temp = 5;                    // Avoiding tail events
			else if (temp < -5) temp = -5;
			id_label_rest += "\t" + temp;
		}
		trainEntry = id_label_rest + "\t" + times[1] + "\t" + 
		String.format ("%.6f", opens[0]) + "\t" + 
		String.format ("%.6f", opens[1]) + "\t" + 
		String.format ("%.6f", opens[0]-opens[1]);
	}

	return trainEntry;
}

}
