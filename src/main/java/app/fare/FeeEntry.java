/*
 * Pairs a label with a Double amount, which may be null, both set at construction.
 */
package app.fare;

public class FeeEntry {
	  private String label;
	  private Double value;
	 
	  public FeeEntry(String label, Double value) {
	    this.label = label;
	    this.value = value;
	  }
	}
