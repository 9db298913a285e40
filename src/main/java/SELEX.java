/*
 * Counts k-mers in the sequence line of four-line sequencing records across a series of selection
 * cycles, then writes enrichment tables and a position weight matrix. main reads the cycle-0 file
 * twice. The first read gives a 6-mer array that markovModel turns into a fifth-order Markov
 * chain. The second, repeated for every cycle, gives k-mer hash maps. The chain and the 6-mer
 * counts go to getEst to give an expected cycle-0 count for each printed k-mer. K-mers are packed
 * into base-4 integers with the first letter as the lowest digit by getInt and getString, and
 * reverse gives reverse complements for the strand-folded outputs.
 */
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public class SELEX {

	/**
	 * Holds the counts of one k-mer in cycles 0 and 1 and those of its reverse-complement pair,
	 * with enrichment ratios; the constructor sets counts and ratios but leaves every freq field
	 * at 0.0.
	 */
	public static class Kmer {
		String str;
		int count0;
		int count1;
		int count0RC;
		int count1RC;
		double freq0;
		double freq1;
		double freq0RC;
		double freq1RC;
		double ratio;
		double ratioRC;
		/**
		 * Orders by ratio from high to low; it never returns 0, so two equal ratios compare as 1
		 * in both directions.
		 */
		public static class KmerCompare implements Comparator<Kmer>  {
			public int compare(Kmer kmer1, Kmer kmer2) {
				if (kmer1.ratio > kmer2.ratio) return -1;
				else return 1;
			}
		}
		/**
		 * Same descending order, applied to the strand-folded ratioRC.
		 */
		public static class KmerRCCompare implements Comparator<Kmer>  {
			public int compare(Kmer kmer1, Kmer kmer2) {
				if (kmer1.ratioRC > kmer2.ratioRC) return -1;
				else return 1;
			}
		}
		public Kmer(String _str, int _count0, int _count1, int _count0RC, int _count1RC) {
			str = _str;
			count0 = _count0;
			count1 = _count1;
			count0RC = _count0RC;
			count1RC = _count1RC;
			// The cast makes these double divisions, so a zero count0 gives Infinity, or NaN when
			// count1 is also 0, rather than an exception.
			ratio = (double)count1 / count0;
			ratioRC = (double)count1RC / count0RC;
		}
	}
	
	/**
	 * Builds a Markov chain of the given order from counts of (order+1)-mers indexed by getInt:
	 * the row is the first order letters and the column is the next letter. Every cell gets a
	 * pseudocount of 1 before its row is normalised, so no probability is 0; a row with counts
	 * 3,0,1,0 becomes 4/8, 1/8, 2/8, 1/8. counts needs 4^(order+1) entries.
	 */
	public static double[][] markovModel(int order, int[] counts) {
		double[][] mm = new double[(int)Math.pow(4, order)][4];
		for (int i = 0; i < Math.pow(4, order + 1); i++) {
			String kmer = getString(i, order + 1);
			// Because the first letter is the lowest base-4 digit, the prefix index and the final
			// letter can be read straight from the decoded string.
			mm[getInt(kmer.substring(0, order))][getInt(kmer.charAt(order))] += counts[i];
		}
		for (int i = 0; i < Math.pow(4, order); i++) {
			double total = 0;
			for (int j = 0; j < 4; j++) {
				total += mm[i][j] + 1;
			}
			for (int j = 0; j < 4; j++) {
				mm[i][j] = (mm[i][j] + 1) / total;
			}
		}
		return(mm);
	}
	
	/**
	 * Estimates the cycle-0 count of the k-mer at index. It starts from the observed count of the
	 * k-mer's first order letters, then multiplies by the chain probability of each later letter
	 * given the order letters before it. The order is recovered from mm.length, which is 4^order,
	 * and k must be at least order or substring throws.
	 */
	public static double getEst(int index, int k, double[][] mm, int[] counts) {
		String kmer = getString(index, k);
		int order = (int)(Math.log(mm.length) / Math.log(4));
		double est = 0;
		for (int i = 0; i < 4; i++) {
			// Adding i*4^order sets the last letter of an (order+1)-mer to i, so the four terms
			// together give the count of the prefix alone; for order 1 and prefix C, indices 1, 5,
			// 9 and 13 are CA, CC, CG and CT.
			est += counts[getInt(kmer.substring(0, order)) + (i * (int)Math.pow(4, order))];
		}
		for (int i = order; i < k; i++) {
			est *= ((mm[getInt(kmer.substring(i - order, i))][getInt(kmer.charAt(i))]));
		}
		return(est);
	}
	
	/**
	 * Counts k-mers into 4^k slots indexed by getInt, using only the second line of each record. A
	 * read must start with barcode to count toward the printed total, and must be exactly length
	 * letters long to add k-mers. The barcode letters themselves are skipped; length 20, a
	 * 6-letter barcode and k 6 give windows 6 through 14, nine k-mers per read.
	 */
	private static int[] readFile(String filename, String barcode, int k, int length) throws IOException {
		System.out.println("Reading  " + filename);
		int count = 0;
		DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(filename)));
		int[] counts = new int[(int)Math.pow(4,k)];
		// Each pass consumes one whole record, so the input has to hold complete groups of four
		// lines.
		while (dis.available() != 0) {
			dis.readLine();
			String line = dis.readLine();
			dis.readLine();
			dis.readLine();
			if (line.startsWith(barcode)) {
				count++;
				if (line.length() == length) {
					for (int j = barcode.length(); j < line.length() - k + 1; j++) { 
						String kmer = line.substring(j, j + k);
						counts[getInt(kmer)]++;
					}
				}
			}
		}
		dis.close();
		System.out.println(count);
		return(counts);
	}
	
	/**
	 * Uses the same record walk and filters as the array version, but keys counts by the k-mer
	 * string, so no 4^k table is allocated and any letters can be stored.
	 */
	private static HashMap<String, Integer> readFileHash(String filename, String barcode, int k, int length) throws IOException {
		System.out.println("Reading " + filename);
		int count = 0;
		DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(filename)));
		HashMap<String, Integer> counts = new HashMap<String, Integer>();
		while (dis.available() != 0) {
			dis.readLine();
			String line = dis.readLine();
			dis.readLine();
			dis.readLine();
			if (line.startsWith(barcode)) {
				count++;
				if (line.length() == length) {
					for (int j = barcode.length(); j < line.length() - k + 1; j++) {
						String kmer = line.substring(j, j + k);
						if (counts.containsKey(kmer)) {
							counts.put(kmer, counts.get(kmer) + 1);
						}
						else {
							counts.put(kmer, 1);
						}
					}
				}
			}
		}
		dis.close();
		// Prints the barcoded read total and the count of one fixed k-mer, which prints null when
		// that k-mer never occurred.
		System.out.println(count + " " + counts.get("CACGTG"));
		return(counts);
	}
	
	/**
	 * Splits one file among several barcodes: each read is tested against every barcode and is
	 * counted once for each barcode it starts with. Only reads of exactly linelength letters give
	 * k-mers, taken from position 6 on, and those reads are also copied to a .filtered file named
	 * after the input and k. Reads of any other length are tallied as not 18, and as above 18 when
	 * longer.
	 */
	private static Vector<HashMap<String, Integer>> readFile(String filename, String[] barcodes, int k) throws IOException {
		System.out.println("Reading " + filename);
		int count = 0;
		int linelength = 18;
		DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(filename)));
		Vector<HashMap<String, Integer>> counts = new Vector<HashMap<String, Integer>>();
		for (int i = 0; i < barcodes.length; i++) {
			counts.add(new HashMap<String, Integer>());
		}
		int[] counters = new int[barcodes.length];
		int[] countNot18 = new int[2];
		int[] countAbove18 = new int[2];
		BufferedWriter out = new BufferedWriter(new FileWriter(filename + "_" + k + ".filtered"));
		while (dis.available() != 0) {
			dis.readLine();
			String line = dis.readLine();
			dis.readLine();
			dis.readLine();
			count++;
			for (int i = 0; i < barcodes.length; i++) {
				if (line.startsWith(barcodes[i])) {
					counters[i]++;
					if (line.length() == linelength) {
						for (int j = 6; j < line.length() - k + 1; j++) {
							String kmer = line.substring(j, j + k);
							if (counts.get(i).get(kmer) == null) {
								counts.get(i).put(kmer, 0);
							}
							counts.get(i).put(kmer, counts.get(i).get(kmer) + 1);
						}
						out.write(line + "\n");
					}
					else {
						countNot18[i]++;
						if (line.length() > linelength) countAbove18[i]++;
					}
				}
			}
		}
		dis.close();
		out.close();
		// The report reads the counters of barcodes 0 and 1.
		System.out.println(counters[0] + " of barcode " + barcodes[0] + " and " + counters[1] + " of barcode " + barcodes[1]);
		// Percentages are rounded up with Math.ceil, so 3 unbarcoded reads out of 200 prints 2.0%.
		System.out.println((count - counters[0] - counters[1]) + " lines with no barcode out of " + count + " which is " + Math.ceil(100.0 * (count - counters[0] - counters[1]) / count) + "%");
		System.out.println((countNot18[0] + countNot18[1]) + " line of length not " + linelength + " out of " + (counters[0] + counters[1]) + " lines with barcode which is " + Math.ceil((double)(100 * (countNot18[0] + countNot18[1])) / (counters[0] + counters[1])) + "%");
		System.out.println("Not " + linelength + ": " + Math.ceil(100.0 * countNot18[0] / counters[0]) + " of barcode " + barcodes[0] + " and " + Math.ceil(100.0 * countNot18[1] / counters[1]) + " of barcode " + barcodes[1]);
		System.out.println("Above " + linelength + ": " + Math.ceil(100.0 * countAbove18[0] / countNot18[0]) + " of barcode " + barcodes[0] + " and " + Math.ceil(100.0 * countAbove18[1] / countNot18[1]) + " of barcode " + barcodes[1]);
		System.out.println(Math.ceil(100.0 * (countAbove18[0] + countAbove18[1]) / (countNot18[0] + countNot18[1])));
		return(counts);
	}

	/**
	 * Expects k, barcode, read length, three output paths, a seed k-mer, then the cycle files in
	 * cycle order starting with cycle 0; with fewer than nine arguments it prints usage and
	 * returns.
	 */
	public static void main(String[] argv) throws IOException {
		
		if (argv.length < 9) {
			System.out.println("Usage: java -jar SELEX.jar <k> <barcode> <length> <output_file> <output_file_RC> <output_file_pwms> <seed> <cycle_0_file> <cycle_1_file> ...");
			return;
		}
		
		int k = Integer.parseInt(argv[0]);
		String barcode = argv[1];
		int length = Integer.parseInt(argv[2]);
		String output_file = argv[3];
		String output_file_RC = argv[4];
		String pwm_output_file = argv[5];
		String seed = argv[6];
	
		String[] cycle_files = new String[argv.length - 7];
		for (int i = 0; i < cycle_files.length; i++) {
			cycle_files[i] = argv[7 + i];
		}
		// A fifth-order chain needs 6-mer counts, so cycle 0 is read with k set to order + 1 into
		// a 4^6-slot array.
		int order = 5;
		int[] counts_for_mm = readFile(cycle_files[0], barcode, order + 1, length); //cycle 0
		// The chain has to exist before the print calls, since each of them calls getEst with mm
		// and counts_for_mm.
		double[][] mm = markovModel(order, counts_for_mm);
		Vector<HashMap<String, Integer>> counts = new Vector<HashMap<String, Integer>>();
		for (int i = 0; i < cycle_files.length; i++) {
			// Position in counts follows argument order, which the Count_i columns and every
			// comparison against index 0 depend on.
			counts.add(readFileHash(cycle_files[i], barcode, k, length));
		}
		printCountsHash(output_file, counts, k, mm, counts_for_mm);
		printCountsRCHash(output_file_RC, counts, k, mm, counts_for_mm);
		printPWM(pwm_output_file, counts, k, seed, mm, counts_for_mm);
		
	}
	
	/**
	 * Reads a tab-separated chip file, skipping its header, and keeps rows whose first field names
	 * a sequence in the FASTA file and whose third field is not NaN. Peaks with a value below 0.05
	 * are marked as positives and the rest are counted as negatives. Each value is then replaced
	 * by the best window enrichment, the array is re-sorted and the AUC is printed.
	 */
	public static void predictChip(int[][] counts, String chip, String seqsfile) throws IOException {
		DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(chip)));
		HashMap<String, String> seqs = readSeqs(seqsfile);
		Vector<Eightmer> peaks = new Vector<Eightmer>();
		dis.readLine();
		while (dis.available() != 0) {
			String line = dis.readLine();
			String[] words = line.split("\t");
			if (seqs.containsKey(words[0]) && words[2].compareTo("NaN") != 0) {
				peaks.add(new Eightmer(seqs.get(words[0]), Double.parseDouble(words[2]), 0));
			}
		}
		dis.close();
		Eightmer[] peaksArray = peaks.toArray(new Eightmer[0]);
		Arrays.sort(peaksArray, new EightmerCompare());
		int negatives = 0;
		for (int i = 0; i < peaksArray.length; i++) {
			if (peaksArray[i].score < 0.05) {
				peaksArray[i].rep = true;
			}
			else {
				negatives++;
			}
			// The chip value is overwritten here, so the rep flag set just above is the only
			// remaining record of each peak's label.
			peaksArray[i].score = score(counts, peaksArray[i].kmer);
		}
		Arrays.sort(peaksArray, new EightmerCompare());
		System.out.println(calcAUC(peaksArray, negatives));
	}
	
	/**
	 * Same flow as predictChip, but each sequence is scored by scoreHash on the per-cycle hash
	 * maps.
	 */
	public static void predictChipHash(Vector<HashMap<String, Integer>> counts, String chip, String seqsfile) throws IOException {
		DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(chip)));
		HashMap<String, String> seqs = readSeqs(seqsfile);
		Vector<Eightmer> peaks = new Vector<Eightmer>();
		dis.readLine();
		while (dis.available() != 0) {
			String line = dis.readLine();
			String[] words = line.split("\t");
			if (seqs.containsKey(words[0]) && words[2].compareTo("NaN") != 0) {
				peaks.add(new Eightmer(seqs.get(words[0]), Double.parseDouble(words[2]), 0));
			}
		}
		dis.close();
		Eightmer[] peaksArray = peaks.toArray(new Eightmer[0]);
		Arrays.sort(peaksArray, new EightmerCompare());
		int negatives = 0;
		for (int i = 0; i < peaksArray.length; i++) {
			if (peaksArray[i].score < 0.05) {
				peaksArray[i].rep = true;
			}
			else {
				negatives++;
			}
			peaksArray[i].score = scoreHash(counts, peaksArray[i].kmer);
		}
		Arrays.sort(peaksArray, new EightmerCompare());
		System.out.println(calcAUC(peaksArray, negatives));
	}
	
	/**
	 * Sweeps the sorted peaks, counting the positives and negatives seen so far. Each time the
	 * negatives seen exceed j, it adds the fraction of positives seen so far and advances j. The
	 * final +1 stands for the last step, where all positives have been seen, and dividing by neg
	 * averages the steps. With neg 2 and the order positive, negative, negative, only the third
	 * peak adds 1/1, giving (1 + 1) / 2 = 1.
	 */
	private static double calcAUC(Eightmer[] peaks, int neg) {
		int j = 1;
		double auc = 0;
		int pre_pos = 0;
		int pre_neg = 0;
		double n = 1.0 / neg;
		for (int i = 0; i < peaks.length; i++) {
			if (peaks[i].rep) {
				pre_pos++;
			}
			else {
				pre_neg++;
			}
			if (((double)pre_neg / neg) > (j * n)) {
				// peaks.length - neg is the number of positives, because every peak was counted as
				// one or the other.
				auc += ((double)pre_pos / (peaks.length - neg));
				j++;
			}
		}
		auc += 1;
		return(auc / neg);
	}
	
	/**
	 * Returns the best 6-mer window score.
	 */
	private static double score(int[][] counts, String seq) {
		// Starting from 0 means a sequence shorter than 6 letters, or with no positive window,
		// scores 0; each window's score is its last-row count over its first-row count.
		double max = 0;
		int k = 6;
		for (int i = 0; i < seq.length() - k + 1; i++) {
			double score = score_kmer(counts, seq.substring(i, i + k));
			if (score > max) max = score;
		}
		return(max);
	}
	
	private static double scoreHash(Vector<HashMap<String, Integer>> counts, String seq) {
		double max = 0;
		// k is taken from the length of one key in cycle 0's map, so that map must be non-empty
		// and every key must share one length.
		int k = counts.get(0).keySet().toArray(new String[0])[0].length();
		for (int i = 0; i < seq.length() - k + 1; i++) {
			double score = score_kmerHash(counts, seq.substring(i, i + k));
			if (score > max) max = score;
		}
		return(max);
	}
	
	private static double score_kmer(int[][] counts, String kmer) {
		int index = getInt(kmer);
		// A window with zero cycle-0 count divides by zero in doubles and yields Infinity or NaN.
		return((double)counts[counts.length - 1][index] / counts[0][index]);
	}

	/**
	 * Returns the raw count in the last cycle.
	 */
	private static double score_kmerHash(Vector<HashMap<String, Integer>> counts, String kmer) {
		// A k-mer missing from the last cycle scores 0.
		int counti = 0;
		if (counts.get(counts.size() - 1).containsKey(kmer)) counti = counts.get(counts.size() - 1).get(kmer);
		return(counti);
	}

	/**
	 * Parses FASTA: a line starting with > opens a new id mapped to an empty string, and each
	 * following line is appended to it; a repeated id is reset and keeps only its last block.
	 */
	private static HashMap<String, String> readSeqs(String seqsFile) throws IOException {
		DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(seqsFile)));
		HashMap<String, String> seqs = new HashMap<String, String>();
		String id = "";
		while (dis.available() != 0) {
			String line = dis.readLine();
			if (line.startsWith(">")) {
				id = line.substring(1);
				seqs.put(id, "");
			}
			else {
				seqs.put(id, seqs.get(id) + line);
			}
		}
		dis.close();
		return seqs;
	}
	
	/**
	 * Writes one row per reverse-complement pair, summing both strands in every cycle, and uses
	 * the Markov estimate of both strands as the expected cycle-0 count.
	 */
	public static void printCountsRCHash(String filename, Vector<HashMap<String, Integer>> counts, int k, double[][] mm, int[] counts_for_mm) throws IOException {
		BufferedWriter out = new BufferedWriter(new FileWriter(filename));
		out.write("Kmer\tKmer_RC\tCount_0\tFreq_0\tEst_0");
		for (int i = 1; i < counts.size(); i++) {
			out.write("\tCount_" + i + "\tFreq_" + i + "\tRatio_" + i + "\tRatio_0" + "\tEst_0");
		}
		out.write("\n");
		int[] totals = new int[counts.size()];
		HashSet<String> allKeys = new HashSet<String>();
		for (int i = 0; i < counts.size(); i++) {
			String[] keys = counts.get(i).keySet().toArray(new String[0]);
			for (int j = 0; j < keys.length; j++) {	
				totals[i] += counts.get(i).get(keys[j]);
				allKeys.add(keys[j]);
				// A palindrome's row adds its own count twice, so its count also enters the total
				// twice, which keeps each cycle's row frequencies summing to 1. With ACGT at 4 and
				// AAAA at 6, the total is 14 and the rows are 8/14 and 6/14.
				if (keys[j].compareTo(reverse(keys[j])) == 0) totals[i] += counts.get(i).get(keys[j]);
			}
		}
		String[] all = allKeys.toArray(new String[0]);
		for (int j = 0; j < all.length; j++) {
			String rc = reverse(all[j]);
			int indrc = getInt(rc);
			int ind = getInt(all[j]);
			// The member with the smaller index writes the row, or the other one when the smaller
			// was never seen, so each pair appears once. Palindromes pass because ind equals indrc.
			if (ind <= indrc || !allKeys.contains(rc)) {
				int count0 = 0;
				int count0rc = 0;
				if (counts.get(0).containsKey(all[j])) count0 = counts.get(0).get(all[j]);
				if (counts.get(0).containsKey(rc)) count0rc = counts.get(0).get(rc);
				out.write(all[j] + "\t" + rc + "\t" + (count0 + count0rc) + "\t" + (double)(count0 + count0rc) / totals[0]);
				// Summing getEst over both strands gives the expected folded count.
				out.write("\t" + (getEst(getInt(all[j]), k, mm, counts_for_mm) + getEst(getInt(rc), k, mm, counts_for_mm)));
				for (int i = 1; i < counts.size(); i++) {
					int counti = 0;
					int countirc = 0;
					if (counts.get(i).containsKey(all[j])) counti = counts.get(i).get(all[j]);
					if (counts.get(i).containsKey(rc)) countirc = counts.get(i).get(rc);
					int counti1 = 0;
					int counti1rc = 0;
					if (counts.get(i - 1).containsKey(all[j])) counti1 = counts.get(i - 1).get(all[j]);
					if (counts.get(i - 1).containsKey(rc)) counti1rc = counts.get(i - 1).get(rc);
					// Per cycle this writes the folded count, its frequency and the ratio to the
					// previous cycle's frequency; a pair absent from the earlier cycle divides by
					// zero and prints Infinity or NaN.
					out.write("\t" + (((counti + countirc)) + "\t" + (double)(counti + countirc)/totals[i]) + "\t" + ((double)(counti + countirc)/totals[i]) / ((double)(counti1 + counti1rc)/totals[i - 1]));
					out.write("\t" + ((double)(counti + countirc)/totals[i]) / ((double)(count0 + count0rc)/totals[0]));
					// Observed frequency over expected frequency, where the expected frequency is
					// the estimate scaled by the cycle-0 total.
					out.write("\t" + ((double)(counti + countirc)/totals[i]) / ((getEst(getInt(all[j]), k, mm, counts_for_mm) + getEst(getInt(rc), k, mm, counts_for_mm)) / totals[0]));
				}
				out.write("\n");
			}
		}
		out.close();
	}
	
	/**
	 * Array form of the folded table. It walks every index from 0 to 4^k - 1, including never-seen
	 * k-mers, and writes only where j <= rc, so each pair and each palindrome appears once.
	 * Palindromes count twice in the totals, as in printCountsRCHash.
	 */
	public static void printCountsRC(String filename, int[][] counts, int k) throws IOException {
		BufferedWriter out = new BufferedWriter(new FileWriter(filename));
		out.write("Kmer\tKmer_RC\tCount_0\tFreq_0");
		for (int i = 1; i < counts.length; i++) {
			out.write("\tCount_" + i + "\tFreq_" + i + "\tRatio_" + i + "\tRatio_0");
		}
		out.write("\n");
		int[] totals = new int[counts.length];
		for (int i = 0; i < counts.length; i++) {
			for (int j = 0; j < counts[i].length; j++) {
				totals[i] += counts[i][j];
				if (getString(j, k).compareTo(reverse(getString(j, k))) == 0) totals[i] += counts[i][j];
			}
		}
		for (int j = 0; j < counts[0].length; j++) {
			int rc = getInt(reverse(getString(j, k)));
			if (j <= rc) {
				out.write(getString(j, k) + "\t" + reverse(getString(j, k)) + "\t" + (counts[0][j] + counts[0][rc]) + "\t" + (double)(counts[0][j] + counts[0][rc]) / totals[0]);
				for (int i = 1; i < counts.length; i++) {
					out.write("\t" + ((counts[i][j] + counts[i][rc]) + "\t" + (double)(counts[i][j] + counts[i][rc])/totals[i]) + "\t" + ((double)(counts[i][j] + counts[i][rc])/totals[i]) / ((double)(counts[i - 1][j] + counts[i - 1][rc])/totals[i - 1]));
					out.write("\t" + ((double)(counts[i][j] + counts[i][rc])/totals[i]) / ((double)(counts[0][j] + counts[0][rc])/totals[0]));
				}
				out.write("\n");
			}
		}
		out.close();
	}	

	/**
	 * Writes one unfolded row per array index, with per-cycle counts and frequencies and ratios to
	 * the previous and first cycle; a zero frequency in a denominator prints Infinity or NaN.
	 */
	public static void printCounts(String filename, int[][] counts, int k, double[][] mm, int[] counts_for_mm) throws IOException {
		BufferedWriter out = new BufferedWriter(new FileWriter(filename));
		out.write("Kmer\tCount_0\tFreq_0");
		for (int i = 1; i < counts.length; i++) {
			out.write("\tCount_" + i + "\tFreq_" + i + "\tRatio_" + i + "\tRatio_0");
		}
		out.write("\n");
		int[] totals = new int[counts.length];
		double[][] freqs = new double[counts.length][counts[0].length];
		for (int i = 0; i < counts.length; i++) {
			for (int j = 0; j < counts[i].length; j++) {
				totals[i] += counts[i][j];
			}
		}
		for (int i = 0; i < counts.length; i++) {
			for (int j = 0; j < counts[i].length; j++) {
				freqs[i][j] = (double)counts[i][j] / totals[i];
			}
		}
		for (int j = 0; j < counts[0].length; j++) {
			out.write(getString(j, k) + "\t" + counts[0][j] + "\t" + freqs[0][j]);
			for (int i = 1; i < counts.length; i++) {
				out.write("\t" + (counts[i][j] + "\t" + freqs[i][j]) + "\t" + freqs[i][j]/freqs[i - 1][j] + "\t" + freqs[i][j]/freqs[0][j]);
			}
			out.write("\n");
		}
		out.close();
	}

	/**
	 * Writes the unfolded table from the hash maps, one row per k-mer seen in any cycle. A k-mer
	 * missing from a cycle gets count and frequency 0, and Ratio turns each zero denominator into
	 * 0. The last column divides the frequency by the Markov estimate scaled by the cycle-0 total.
	 */
	public static void printCountsHash(String filename, Vector<HashMap<String, Integer>> counts, int k, double[][] mm, int[] counts_for_mm) throws IOException {
		BufferedWriter out = new BufferedWriter(new FileWriter(filename));
		out.write("Kmer\tCount_0\tFreq_0\tEst_0");
		for (int i = 1; i < counts.size(); i++) {
			out.write("\tCount_" + i + "\tFreq_" + i + "\tRatio_" + i + "\tRatio_0" + "\tEst_0");
		}
		out.write("\n");
		int[] totals = new int[counts.size()];
		Vector<HashMap<String, Double>> freqs = new Vector<HashMap<String, Double>>();
		HashSet<String> allKeys = new HashSet<String>();
		for (int i = 0; i < counts.size(); i++) {
			String[] keys = counts.get(i).keySet().toArray(new String[0]);
			for (int j = 0; j < keys.length; j++) {	
				totals[i] += counts.get(i).get(keys[j]);
				allKeys.add(keys[j]);
			}
		}
		for (int i = 0; i < counts.size(); i++) {
			String[] keys = counts.get(i).keySet().toArray(new String[0]);
			freqs.add(new HashMap<String, Double>());
			for (int j = 0; j < keys.length; j++) {
				freqs.get(i).put(keys[j], (double)counts.get(i).get(keys[j]) / totals[i]);
			}
		}
		String[] all = allKeys.toArray(new String[0]);
		for (int j = 0; j < all.length; j++) {
			int count0 = 0;
			double freq0 = 0;
			if (counts.get(0).containsKey(all[j])) {
				count0 = counts.get(0).get(all[j]);
				freq0 = freqs.get(0).get(all[j]);
			}
			out.write(all[j] + "\t" + count0 + "\t" + freq0 + "\t" + getEst(getInt(all[j]), k, mm, counts_for_mm));
			for (int i = 1; i < counts.size(); i++) {
				int counti = 0;
				double freqi = 0;
				double freqi1 = 0;
				if (counts.get(i).containsKey(all[j])) {
					counti = counts.get(i).get(all[j]);
					freqi = freqs.get(i).get(all[j]);
				}
				if (counts.get(0).containsKey(all[j])) {
					freq0 = freqs.get(0).get(all[j]);
				}
				if (counts.get(i - 1).containsKey(all[j])) {
					freqi1 = freqs.get(i - 1).get(all[j]);
				}
				out.write("\t" + counti + "\t" + freqi + "\t" + Ratio(freqi,freqi1) + "\t" + Ratio(freqi, freq0));
				out.write("\t" + freqi / (getEst(getInt(all[j]), k, mm, counts_for_mm) / totals[0]));
			}
			out.write("\n");
		}
		out.close();
	}
	
	/**
	 * Returns 0 instead of Infinity or NaN when the denominator is 0.
	 */
	private static double Ratio(double numerator, double denominator) {
		if (denominator == 0) return(0);
		return(numerator / denominator);
	}
	
	/**
	 * For each cycle it picks a centre k-mer and adds the score of each seen k-mer one
	 * substitution away into the row of the changed position. It also adds the centre's score to
	 * its own letter in every row, then normalises each row to sum to 1. The score is count over
	 * Markov estimate in later cycles, and the estimate alone in cycle 0. With k 2, centre AC
	 * scoring 10 and neighbour GC scoring 5, row 0 is A 2/3 and G 1/3, and row 1 is C 1.
	 */
	public static void printPWM(String filename, Vector<HashMap<String, Integer>> counts, int k, String seed, double[][] mm, int[] counts_for_mm) throws IOException {
		BufferedWriter out = new BufferedWriter(new FileWriter(filename));
		for (int i = 0; i < counts.size(); i++) {
			int imax = 0;
			double max = 0;
			String[] keys = counts.get(i).keySet().toArray(new String[0]);
			for (int j = 0; j < keys.length; j++) {
				// The map value is an Integer and the estimate a double, so this is a floating
				// division.
				if (i > 0 && (counts.get(i).get(keys[j]) / getEst(getInt(keys[j]), k, mm, counts_for_mm)) > max) {
					max = counts.get(i).get(keys[j]) / getEst(getInt(keys[j]), k, mm, counts_for_mm);
					imax = j;
				}
				else if (i == 0 && getEst(getInt(keys[j]), k, mm, counts_for_mm) > max) {
					max = getEst(getInt(keys[j]), k, mm, counts_for_mm);
					imax = j;
				}
			}
			// The top k-mer is only printed; the seed replaces it as the centre whenever the seed
			// is among this cycle's keys.
			System.out.println("Top kmer (cycle " + i + ") = " + keys[imax]  + "\t(seed = " + seed + ")");
			for (int l = 0; l < keys.length; l++) {
				if (keys[l].compareTo(seed) == 0) imax = l;
			}
			double[][] pwm = new double[k][4];
			for (int j = 0; j < keys.length; j++) {
				// ham compares over the centre's length, so this step depends on every key having
				// length k.
				if (ham(keys[imax], keys[j]) == 1) {
					int index = mut(keys[imax], keys[j]);
					if (i > 0) pwm[index][getInt(keys[j].charAt(index))] += counts.get(i).get(keys[j]) / getEst(getInt(keys[j]), k, mm, counts_for_mm);
					else {
						pwm[index][getInt(keys[j].charAt(index))] += getEst(getInt(keys[j]), k, mm, counts_for_mm);
					}
				}
			}
			for (int l = 0; l < k; l++) {
				if (i > 0) pwm[l][getInt(keys[imax].charAt(l))] += counts.get(i).get(keys[imax]) / getEst(getInt(keys[imax]), k, mm, counts_for_mm);
				else {
					pwm[l][getInt(keys[imax].charAt(l))] += getEst(getInt(keys[imax]), k, mm, counts_for_mm);
				}
			}
			double[] total = new double[k];
			for (int l = 0; l < pwm.length; l++) {
				for (int j = 0; j < pwm[l].length; j++) {
					total[l] += pwm[l][j];
				}
			}
			for (int l = 0; l < pwm.length; l++) {
				for (int j = 0; j < pwm[l].length; j++) {
					pwm[l][j] /= total[l];
				}
			}
			printPWM(out, pwm);
		}
		out.close();
	}
	
	/**
	 * Writes the matrix transposed, with one line for each letter A, C, G and T and one column per
	 * position.
	 */
	private static void printPWM(BufferedWriter out, double[][] pwm) throws IOException {
		for (int i = 0; i < pwm[0].length; i++) {
			out.write(getChar(i) + ":");
			for (int j = 0; j < pwm.length; j++) {
				out.write("\t" + pwm[j][i]);
			}
			out.write("\n");
		}
	}
	
	/**
	 * For each barcode, writes counts1 to file 0 and counts2 to file 1, one line per k-mer with
	 * its reverse complement and count, in hash-map order.
	 */
	public static void printForBeeml(String[] barcodes, Vector<HashMap<String, Integer>> counts1, Vector<HashMap<String, Integer>> counts2, int k) throws IOException {
		BufferedWriter[][] out = new BufferedWriter[barcodes.length][2];
		for (int j = 0; j < 2; j++) {
			for (int i = 0; i < out.length; i++) {
				out[i][j] = new BufferedWriter(new FileWriter(barcodes[i] + "_" + k + "_" + j + "_beeml.txt"));
			}
		}
		for (int i = 0; i < out.length; i++) {
			String[] keys1 = counts1.get(i).keySet().toArray(new String[0]);
			String[] keys2 = counts2.get(i).keySet().toArray(new String[0]);
			for (int j = 0; j < keys1.length; j++) {
				out[i][0].write(keys1[j] + "\t" + reverse(keys1[j])+"\t"+ counts1.get(i).get(keys1[j]) + "\n");
			}
			for (int j = 0; j < keys2.length; j++) {
				out[i][1].write(keys2[j] + "\t" + reverse(keys2[j])+"\t"+ counts2.get(i).get(keys2[j]) + "\n");
			}
		}
		for (int i = 0; i < out.length; i++) {
			for (int j = 0; j < 2; j++) {
				out[i][j].close();
			}
		}
	}
	
	/**
	 * For each barcode, file 0 gets every row's ratio, frequencies and counts. File 1 gets the
	 * strand-folded values for rows whose reverse complement has an index no higher than their
	 * own. Its last two columns are the larger of the two cross ratios of freq0, and of freq1,
	 * between a row and the row at its reverse complement's getInt index. Each of these is at
	 * least 1 unless a zero frequency makes it Infinity or NaN.
	 */
	public static void printRatios(String[] barcodes, Kmer[][] kmers, int[][] counts1, int k) throws IOException {
		BufferedWriter[][] out = new BufferedWriter[barcodes.length][2];
		for (int j = 0; j < 2; j++) {
			for (int i = 0; i < out.length; i++) {
				out[i][j] = new BufferedWriter(new FileWriter(barcodes[i] + "_" + k + "_" + j + "_ratio.txt"));
			}
		}
		for (int i = 0; i < out.length; i++) {
			System.out.println("Top kmer: " + kmers[i][0].str);
			for (int j = 0; j < counts1[i].length; j++) {
				out[i][0].write(kmers[i][j].str + "\t" + kmers[i][j].ratio + "\t" + kmers[i][j].freq0 + "\t" + kmers[i][j].freq1 + "\t" + kmers[i][j].count0 + "\t" + kmers[i][j].count1 + "\n");
			}
		}
		for (int i = 0; i < out.length; i++) {
			System.out.println("Top kmer (RC folded): " + kmers[i][0].str);
			for (int j = 0; j < counts1[i].length; j++) {
				if (getInt(reverse(kmers[i][j].str)) <= getInt(kmers[i][j].str)) {
					out[i][1].write(kmers[i][j].str + "\t" + reverse(kmers[i][j].str) + "\t" + kmers[i][j].ratioRC + "\t" + kmers[i][j].freq0RC + "\t" + kmers[i][j].freq1RC + "\t" + kmers[i][j].count0RC + "\t" + kmers[i][j].count1RC 
							+ "\t" + Math.max((kmers[i][getInt(reverse(kmers[i][j].str))].freq0 / kmers[i][j].freq0), kmers[i][j].freq0 / kmers[i][getInt(reverse(kmers[i][j].str))].freq0) + "\t" + Math.max((kmers[i][getInt(reverse(kmers[i][j].str))].freq1 / kmers[i][j].freq1), kmers[i][j].freq1 / kmers[i][getInt(reverse(kmers[i][j].str))].freq1) + "\n");
				}
			}
		}
		for (int i = 0; i < out.length; i++) {
			for (int j = 0; j < 2; j++) {
				out[i][j].close();
			}
		}
	}
	
	/**
	 * Sums freq0 * ln(freq0 * 4096) over the k-mers; a freq0 of 1/4096 adds 0, and a freq0 of 0
	 * adds 0 * -Infinity, which is NaN.
	 */
	private static double calcKL(Kmer[] kmers) {
		double score = 0;
		for (int i = 0; i < kmers.length; i++) {
			score += kmers[i].freq0 * Math.log(kmers[i].freq0 * 4096);
		}
		return(score);
	}
	
	/**
	 * True when str2 differs from str1 in at most one position, comparing over str2's length.
	 */
	private static boolean oneHamDistance(String str1, String str2) {
		int mismatch = 0;
		for (int i = 0; i < str2.length(); i++) {
			if (str1.charAt(i) != str2.charAt(i)) {
				mismatch++;
			}
		}
		if (mismatch > 1) return(false);
		return(true);
	}
	
	/**
	 * Packs a k-mer in base 4 with the first letter as the lowest digit, so GC is 2 + 1*4 = 6, and
	 * getString(6, 2) turns 6 back into GC.
	 */
	private static int getInt(String str) {
		int result = 0;
		for (int i = str.length() - 1; i >= 0; i--) {
			result += (int)Math.pow(4, i) * getInt(str.charAt(i));
		}
		return(result);
	}

	/**
	 * Unpacks data into k letters, lowest digit first; digits beyond k are dropped, so an index
	 * must be below 4^k to round-trip.
	 */
	public static String getString(int data, int k) {
		String result = "";
		for (int i = 0; i < k; i++) {
			result += getChar(data % 4);
			data /= 4;
		}
		return(result);
	}
	
	/**
	 * Any character other than upper-case A, C, G or T maps to -1.
	 */
	private static int getInt(char c) {
		switch (c) {
			case 'A': return(0);
			case 'C': return(1);
			case 'G': return(2);
			case 'T': return(3);
		}
		return(-1);
	}
	
	/**
	 * Indices outside 0..3 give N.
	 */
	private static char getChar(int index) {
		switch (index) {
			case 0: return('A');
			case 1: return('C');
			case 2: return('G');
			case 3: return('T');
		}
		return('N');
	}
	
	/**
	 * Complements one base; any other character prints a warning and yields E.
	 */
	private static char reversechar(char c) {
		if (c=='A') return('T');
		else if (c=='C') return('G');
		else if (c=='G') return('C');
		else if (c=='T') return('A');
		System.out.println("UNKNOWN LETTER");
		return 'E';
	}
	
	/**
	 * Builds the reverse complement by walking seq from its end and complementing each letter.
	 */
	public static String reverse(String seq) {
		String rc = "";
		for (int i=seq.length()-1;i>=0;i--){
			rc = rc+ reversechar(seq.charAt(i));
		}
		return rc;
	}

	/**
	 * True when one base fills all but at most 6 letters of the read after position 6; for an
	 * 18-letter read, that means 6 or more of the last 12 letters are the same.
	 */
	private static boolean sticky(String line) {
		for (int i = 0; i < 4; i++) {
			if (line.substring(6).replace(getChar(i)+"", "").length() < 7) return(true);
		}
		return(false);
	}
	
	/**
	 * Counts mismatches over a's length, so b must be at least as long as a.
	 */
	private static int ham(String a, String b) {
		int ham = 0;
		for (int i = 0; i < a.length(); i++) {
			if (a.charAt(i) != b.charAt(i)) ham++;
		}
		return(ham);
	}
	
	/**
	 * Returns the index of the first mismatch, or a.length() when the strings agree over a's
	 * length.
	 */
	private static int mut(String a, String b) {
		for (int i = 0; i < a.length(); i++) {
			if (a.charAt(i) != b.charAt(i)) return(i);
		}
		return(a.length());
	}
	
}
