import edu.stanford.nlp.classify.Classifier;
import edu.stanford.nlp.classify.ColumnDataClassifier;
import edu.stanford.nlp.ling.Datum;
import edu.stanford.nlp.objectbank.ObjectBank;
import edu.stanford.nlp.stats.Distribution;
import edu.stanford.nlp.util.ErasureUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Iterator;

/**
 *  ClassifierDecoder class - create a simple tester for a classifier model
 *  with tested line output.
*/

class ClassifierDecoder {

  public static void main (String[] args) throws IOException, ClassNotFoundException {

    // This example takes in property file, a model file created from ClassifierTrainer,
    // and a test file, and gives a decoded outut: example + estimated label + probability.

    // Check command line arguments.
    if (args.length != 3) {
      System.err.println("Usage: ClassifierDecoder propertyFN modelFN testFN");
      System.exit(0);
    }

    String propertyFileName=args[0];  // Property file name
    String modelFileName=args[1];     // Model file name
    String testFileName=args[2];      // Test file name

    ColumnDataClassifier cdcr =
      new ColumnDataClassifier(propertyFileName);  // Create a variable 
                                                   // cdcr which is to be a ColumnDataClassifier
                                                   // It reads the property file in

    FileInputStream fis = new FileInputStream(modelFileName);
    ObjectInputStream ois = new ObjectInputStream(fis);
    Classifier<String, String> clr =
      ErasureUtils.<Classifier<String, String>>uncheckedCast(ois.readObject());
    ois.close();
    fis.close();

    Datum<String, String> d = null;
    String decision = null;
    double prob = 0.0;
    ObjectBank<String> result = ObjectBank.getLineIterator(testFileName);
    Iterator<String> it = result.iterator();
    // single test example - perform classification and get scores ...
    while (it.hasNext()) {
      String line = it.next();
      d = cdcr.makeDatumFromLine(line);
      decision = clr.classOf(d);  // This was a readobject from file
      prob = Distribution.distributionFromLogisticCounter(clr.scoresOf(d)).probabilityOf(decision);
      System.out.println(line + "\t" + decision + "\t" + prob);
    }
  }
}
