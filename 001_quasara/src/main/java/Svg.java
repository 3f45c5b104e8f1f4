/*
 * Prints an HTML page with an inline SVG that draws two filled polygons. Their points are
 * converted by convert from large source coordinates into scaled pixel positions.
 */
import java.util.StringTokenizer;

public class Svg {

	public static void main(String[] args) {
		System.out.println("<!DOCTYPE html>\n" +
							"<html>\n" +
							"<body>\n" +
							"\n" +
							"<svg height=\"6000\" width=\"5000\">\n" +
							"  <polygon points=\"" + convert("461456.3 105952.8,461461.3 105974.2,461464.4 105988.6,461465.6 105994.2,461466.09 105996.52,461475.8 106040.9,461503.2 106034.3,461493.5 105988.8,461488.8 105968.1,461484.23 105947.2,461456.3 105952.8") + "\" style=\"fill:lime;stroke:purple;stroke-width:1\" />\n" +
							"  <polygon points=\"" + convert("461475.8 106040.9,461475.8 106059,461475.9 106059.6,461478.45 106074.5,461486.47 106073.03,461497.5 106071.8,461500.7 106071.3,461502.3 106071,461511.2 106069.4,461503.2 106034.3,461475.8 106040.9") + "\" style=\"fill:blue;stroke:purple;stroke-width:1\" />\n" +
							"  Sorry, your browser does not support inline SVG.\n" +
							"</svg>\n" +
							"\n" +
							"</body>\n" +
							"</html>\n");

	}

	/**
	 * The input is read as pairs of tokens split on spaces and commas. x becomes 10 * round(x -
	 * 461450), and y becomes 10 * (200 - round(y - 105900)), which flips it so that larger y draws
	 * higher. For example, "461456.3 105952.8" gives x 6 → 60 and y 53 → 147 → 1470, so the output
	 * is "60,1470 ". An odd number of tokens makes the second nextToken throw.
	 */
	private static String convert(String str) {
		StringBuilder sb = new StringBuilder();
		StringTokenizer tokenizer = new StringTokenizer(str, " ,");
		while (tokenizer.hasMoreTokens()) {
			String a = tokenizer.nextToken();
			String b = tokenizer.nextToken();
			sb.append(10 * Math.round(Float.parseFloat(a) - 461450));
			sb.append(",");
			sb.append(10 * (200 - Math.round(Float.parseFloat(b) - 105900)));
			sb.append(" ");
		}
		return sb.toString();
	}

}
