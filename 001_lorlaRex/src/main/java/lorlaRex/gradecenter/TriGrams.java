package lorlaRex.gradecenter;

public class TriGrams {

  public TriGrams() {

  }

  public static void main(String[] args) {
    System.out.println("TriGrams test");

    double a = getSimilarity("Hello World", "Hello  World werew");

    System.out.println(a);

  }

  /**
   * Return similarity, scale is 0.0-1.0 (where 1.0 is exact match)
   */
  public static double getSimilarity(String text1, String text2) {
    int matches = 0;
    int total = 0;

    // A text of length L gives L-2 trigrams, so "Hello World" (11 chars) gives 9. Only text1's
    // trigrams are counted, so the result depends on argument order.
    for (int n = 0; n <= (text1.length() - 3); n++) {
      String trigram = text1.substring(n, n + 3);

      total++;

      if (text2.contains(trigram)) {
        matches++;
      }
    }

    if (total == 0) {
      return 0.0;  // too short to hold a trigram
    }
    return (matches / (double) total);
  }

}
