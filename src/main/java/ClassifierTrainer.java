import edu.stanford.nlp.classify.Classifier;
import edu.stanford.nlp.classify.ColumnDataClassifier;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

// Read property file, train a classifier, dump a model file
// 
/**
 *  ClassifierTrainer class - create a simple trainer to train and export 
 *  a model for a classifier.
*/

class ClassifierTrainer {

  public static void main (String[] args) throws IOException, ClassNotFoundException {
    // This example reads a property file and train example, to create a model.

    // Check command line arguments.
    if (args.length != 3) {
      System.err.println("Usage: ClassifierTrainer propertyFN trainFileName modelFN");
      System.exit(0);
    }

    String propertyFileName=args[0];  // Path to property file
    String trainFileName=args[1];     // Path to file with train entries
    String modelFileName=args[2];     // Path to model file

    ColumnDataClassifier cdcr =
      new ColumnDataClassifier(propertyFileName);  // Create a variable 
                                                   // cdcr which is to be a ColumnDataClassifier

    Classifier<String, String> clr =
      cdcr.makeClassifier(cdcr.readTrainingExamples(trainFileName));  
                                                   // Create a variable clr which is of type "classifier" 
                                                   // classifier was given from Stanford lib
                                                   // Constructs a classifier with the parameters of 
                                                   // the current ColumnDataClassifier and the given examples.

    // Dump classifier to a model file
    FileOutputStream fos = new FileOutputStream(modelFileName);
    ObjectOutputStream oos = new ObjectOutputStream(fos);
    oos.writeObject(clr);
    oos.close();
  }
}
