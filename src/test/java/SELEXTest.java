/*
 * JUnit tests that run SELEX end to end on generated FASTQ files and then call its table, AUC,
 * BEEML, ratio, Eightmer and Markov-model routines directly, checking the files and standard
 * output they produce. Shared helpers build inputs in a per-test TemporaryFolder, capture
 * System.out, and read tab-separated output back as rows of fields. median and topBy scan one
 * numeric column of such a table, skipping its header row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SELEXTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Lets a lambda that throws IOException be passed to stdout, which Runnable would not allow.
	 */
	interface Job {
		void run() throws IOException;
	}

	/**
	 * Redirects System.out into a buffer while the job runs and returns what was printed, decoded
	 * with the platform default charset.
	 */
	private String stdout(Job job) throws IOException {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			job.run();
		} finally {
			// Restoring in finally keeps later tests printing to the real console even when the
			// job throws.
			System.setOut(old);
		}
		return buf.toString();
	}

	private String write(String name, String text) throws IOException {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes());
		return f.getPath();
	}

	/**
	 * String.split drops trailing empty fields, so a row may hold fewer entries than its line has
	 * tabs.
	 */
	private List<String[]> table(String path) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(path).toPath())) rows.add(line.split("\t"));
		return rows;
	}

	private static String fastq(String... reads) {
		StringBuilder sb = new StringBuilder();
		// Each read becomes a four-line record with header @r and a quality line of 'I' repeated
		// to the read's length.
		for (String r : reads) sb.append("@r\n").append(r).append("\n+\n").append(r.replaceAll(".", "I")).append("\n");
		return sb.toString();
	}

	/** 2000 reads of barcode ACGTAC and 14 random bases without AAAAAA or TTTTTT; every fourth read of cycle 1 holds CACGTG. */
	private static String[] cycleReads(Random rnd, boolean enriched) {
		String[] reads = new String[2000];
		for (int i = 0; i < reads.length; i++) {
			String s;
			do {
				StringBuilder sb = new StringBuilder();
				for (int j = 0; j < 14; j++) sb.append("ACGT".charAt(rnd.nextInt(4)));
				s = sb.toString();
				if (enriched && i % 4 == 0) {
					// p runs from 0 to 8, so the six-base motif always fits inside the 14 random
					// bases (8 + 6 = 14).
					int p = rnd.nextInt(9);
					s = s.substring(0, p) + "CACGTG" + s.substring(p + 6);
				}
			} while (s.contains("AAAAAA") || s.contains("TTTTTT"));
			reads[i] = "ACGTAC" + s;
		}
		return reads;
	}

	private static double median(List<String[]> rows, int col) {
		// Row 0 is the header; with no data rows the array is empty and indexing it throws.
		double[] v = new double[rows.size() - 1];
		for (int i = 1; i < rows.size(); i++) v[i - 1] = Double.parseDouble(rows.get(i)[col]);
		Arrays.sort(v);
		// For an even count this takes the upper middle value, e.g. index 2 of 4 values.
		return v[v.length / 2];
	}

	private static String topBy(List<String[]> rows, int col) {
		String top = null;
		// Starting at -1 means the first row with a value of at least 0 wins, ties keep the
		// earlier row, and null comes back when nothing qualifies.
		double max = -1;
		for (String[] row : rows.subList(1, rows.size())) {
			if (Double.parseDouble(row[col]) > max) {
				max = Double.parseDouble(row[col]);
				top = row[0];
			}
		}
		return top;
	}

	@Test
	public void commandLineWritesTablesAndPwms() throws IOException {
		// A fixed seed makes the generated reads, and so the asserted rankings, repeatable.
		Random rnd = new Random(7);
		String[] c0 = cycleReads(rnd, false);
		String[] c1 = cycleReads(rnd, true);
		// TTTTTT is seen once, and its reverse complement AAAAAA, the smaller index, never.
		String cycle0 = write("c0.fq", fastq(c0) + fastq("ACGTACTTTTTTGCGCGCGC", "TTTTTTCACGTGCACGTGCA", "ACGTACCACGTGCACGTGCAC"));
		String cycle1 = write("c1.fq", fastq(c1));
		String out = tmp.getRoot() + "/counts.tsv", outRC = tmp.getRoot() + "/rc.tsv", pwm = tmp.getRoot() + "/pwm.txt";
		SELEX.main(new String[] {"6", "ACGTAC", "20", out, outRC, pwm, "CACGTG", cycle0, cycle1});

		List<String[]> counts = table(out);
		assertEquals("Kmer\tCount_0\tFreq_0\tEst_0\tCount_1\tFreq_1\tRatio_1\tRatio_0\tEst_0", String.join("\t", counts.get(0)));
		// Worked count: 2000 generated reads plus ACGTACTTTTTTGCGCGCGC are kept, while the other
		// two extra reads fail on barcode or on length 21, giving 2001 reads times 9 = 14 - 6 + 1
		// six-mers each.
		int total0 = 0;
		for (String[] row : counts.subList(1, counts.size())) total0 += Integer.parseInt(row[1]);
		assertEquals("reads with another barcode or length are left out", 2001 * 9, total0);
		// Column 7 is headed Ratio_0; CACGTG, planted in every fourth cycle-1 read, must rank
		// highest there.
		assertEquals("CACGTG", topBy(counts, 7));
		double est = median(counts, 8);
		assertTrue("Est_0 " + est, est > 0.5 && est < 2);

		List<String[]> rc = table(outRC);
		assertEquals("CACGTG", topBy(rc, 9));
		est = median(rc, 9);
		assertTrue("Est_0 " + est, est > 0.5 && est < 2);
		int tttttt = 0;
		// The reverse-complement table must fold TTTTTT and AAAAAA into a single row.
		for (String[] row : rc) if (row[0].equals("TTTTTT") || row[0].equals("AAAAAA")) tttttt++;
		assertEquals(1, tttttt);

		List<String> lines = Files.readAllLines(new File(pwm).toPath());
		assertEquals(8, lines.size());
		StringBuilder consensus = new StringBuilder();
		// Rows 4 to 7 each start with a base letter, and columns 1 to 6 hold one motif position
		// each; the best-scoring row per column spells the consensus.
		for (int pos = 1; pos <= 6; pos++) {
			int best = 4;
			for (int b = 5; b < 8; b++) {
				if (Double.parseDouble(lines.get(b).split("\t")[pos]) > Double.parseDouble(lines.get(best).split("\t")[pos])) best = b;
			}
			consensus.append(lines.get(best).charAt(0));
		}
		assertEquals("CACGTG", consensus.toString());
	}

	@Test
	public void tooFewArgumentsPrintUsage() throws IOException {
		final String out = tmp.getRoot() + "/counts.tsv";
		// Eight arguments, one fewer than the run above, must print usage and leave the temporary
		// folder empty.
		String printed = stdout(() -> SELEX.main(new String[] {"6", "ACGTAC", "20", out, out + "rc", out + "pwm", "CACGTG", "c0.fq"}));
		assertTrue(printed.startsWith("Usage: java -jar SELEX.jar <k>"));
		assertEquals(0, tmp.getRoot().list().length);
	}

	@Test
	public void predictChipPrintsAuc() throws IOException {
		// Descending scores give negative, negative, positive, negative, positive.
		String[] seqs = {"AAAAAA", "CCCCCC", "GGGGGG", "TTTTTT", "ACACAC", "AGAGAG"};
		int[] scores = {5, 4, 3, 2, 1, 9};
		// Besides p1 to p5, the peak file has a NaN p-value and an id that never appears in the
		// FASTA.
		final String peaks = write("peaks.tsv", "id\tx\tp\n" + "p1\t0\t0.5\n" + "p2\t0\t0.3\n" + "p3\t0\t0.01\n" + "p4\t0\t0.9\n" + "p5\t0\t0.02\n"
				+ "p6\t0\tNaN\n" + "nosuch\t0\t0.5\n");
		StringBuilder fasta = new StringBuilder();
		// Each sequence is split over two FASTA lines, so the reader has to join lines per record.
		for (int i = 0; i < seqs.length; i++) fasta.append(">p" + (i + 1) + "\n" + seqs[i].substring(0, 3) + "\n" + seqs[i].substring(3) + "\n");
		final String fa = write("seqs.fa", fasta.toString());
		final int[][] counts = new int[2][4096];
		Map<String, Integer> last = new HashMap<String, Integer>();
		for (int i = 0; i < seqs.length; i++) last.put(seqs[i], scores[i]);
		for (int i = 0; i < 4096; i++) {
			counts[0][i] = 1;
			// Cycle 1 gets each listed sequence's score and zero for every other 6-mer, while
			// cycle 0 is flat at 1.
			counts[1][i] = last.getOrDefault(SELEX.getString(i, 6), 0);
		}
		final Vector<HashMap<String, Integer>> hash = new Vector<HashMap<String, Integer>>();
		hash.add(new HashMap<String, Integer>(last));
		// The hash variant gets the same scores in two identical maps, so both calls must print
		// the same AUC.
		hash.add(new HashMap<String, Integer>(last));
		assertEquals("0.5", stdout(() -> SELEX.predictChip(counts, peaks, fa)).trim());
		assertEquals("0.5", stdout(() -> SELEX.predictChipHash(hash, peaks, fa)).trim());
	}

	@Test
	public void printCountsTablesFromArrays() throws IOException {
		// Worked row A: frequency 1/4 = 0.25 in cycle 0 and 4/8 = 0.5 in cycle 1, so the ratio is
		// 0.5 / 0.25 = 2.0.
		int[][] counts = {{1, 1, 1, 1}, {4, 2, 1, 1}};
		String out = tmp.getRoot() + "/counts.tsv", outRC = tmp.getRoot() + "/rc.tsv";
		SELEX.printCounts(out, counts, 1, null, null);
		List<String[]> rows = table(out);
		assertEquals(5, rows.size());
		assertEquals("A\t1\t0.25\t4\t0.5\t2.0\t2.0", String.join("\t", rows.get(1)));

		SELEX.printCountsRC(outRC, counts, 1);
		rows = table(outRC);
		// Folding adds complements: A+T gives 2 of 4 and 5 of 8, so 0.625 / 0.5 = 1.25, and C+G
		// gives 3/8 = 0.375 and 0.75.
		assertEquals(Arrays.asList("A\tT\t2\t0.5\t5\t0.625\t1.25\t1.25", "C\tG\t2\t0.5\t3\t0.375\t0.75\t0.75"),
				Arrays.asList(String.join("\t", rows.get(1)), String.join("\t", rows.get(2))));
		// Because split drops trailing empty fields, this also catches rows that end in empty
		// columns.
		for (String[] row : rows) assertEquals(rows.get(0).length, row.length);
	}

	@Test
	public void printForBeemlAndRatiosWritePerBarcodeFiles() throws IOException {
		String bc = tmp.getRoot() + "/BC";
		Vector<HashMap<String, Integer>> counts1 = new Vector<HashMap<String, Integer>>(), counts2 = new Vector<HashMap<String, Integer>>();
		// Map.of returns an immutable Map, and copying it gives the HashMap type the Vector
		// requires.
		counts1.add(new HashMap<String, Integer>(Map.of("AC", 3)));
		counts2.add(new HashMap<String, Integer>(Map.of("GG", 2)));
		SELEX.printForBeeml(new String[] {bc}, counts1, counts2, 2);
		// File names combine the prefix, k and the map's index, and each line holds k-mer, reverse
		// complement and count.
		assertEquals(Arrays.asList("AC\tGT\t3"), Files.readAllLines(new File(bc + "_2_0_beeml.txt").toPath()));
		assertEquals(Arrays.asList("GG\tCC\t2"), Files.readAllLines(new File(bc + "_2_1_beeml.txt").toPath()));

		SELEX.Kmer[][] kmers = {{new SELEX.Kmer("A", 1, 2, 4, 4), new SELEX.Kmer("C", 2, 2, 5, 5), new SELEX.Kmer("G", 3, 3, 5, 5), new SELEX.Kmer("T", 3, 2, 4, 4)}};
		String printed = stdout(() -> SELEX.printRatios(new String[] {bc}, kmers, new int[1][4], 1));
		assertTrue(printed.contains("Top kmer: A"));
		List<String[]> plain = table(bc + "_1_0_ratio.txt");
		assertEquals(4, plain.size());
		assertEquals(Arrays.asList("A", "2.0"), Arrays.asList(plain.get(0)).subList(0, 2));
		List<String[]> folded = table(bc + "_1_1_ratio.txt");
		assertEquals(2, folded.size());
		assertEquals(Arrays.asList("G", "C", "1.0"), Arrays.asList(folded.get(0)).subList(0, 3));
		assertEquals(Arrays.asList("T", "A", "1.0"), Arrays.asList(folded.get(1)).subList(0, 3));
	}

	@Test
	public void eightmersAreCloseWithinTwoMismatchesOrOneShift() {
		Eightmer e = new Eightmer("ACGTACGT", 1, 1);
		// Worked case: ACCTACGA differs from ACGTACGT at two positions, while TCCTACGA differs at
		// three and is rejected.
		assertTrue(e.close(new Eightmer("ACCTACGA", 1, 1)));
		assertFalse(e.close(new Eightmer("TCCTACGA", 1, 1)));
		// TACGTACG and CGTACGTA are ACGTACGT moved by one base to the right and to the left.
		assertTrue(e.close(new Eightmer("TACGTACG", 1, 1)));
		assertTrue(e.close(new Eightmer("CGTACGTA", 1, 1)));
		Eightmer[] sorted = {new Eightmer("A", 1, 0), new Eightmer("C", 3, 0), new Eightmer("G", 2, 0)};
		// Sorting orders by the second constructor argument, largest first: 3, 2, 1 gives C, G, A.
		Arrays.sort(sorted, new EightmerCompare());
		assertEquals("CGA", sorted[0].kmer + sorted[1].kmer + sorted[2].kmer);
	}

	@Test
	public void markovModelAddsPseudocountsAndEstimatesCounts() {
		int[] counts = new int[16];
		// 2-mers AA, AC, AG, AT: getInt puts the second base in the high digit.
		counts[0] = 3;
		counts[12] = 1;
		double[][] mm = SELEX.markovModel(1, counts);
		assertEquals(4, mm.length);
		// Pseudocounts add 1 to each 2-mer starting with A: 4, 1, 1 and 2 out of 8 give 0.5,
		// 0.125, 0.125 and 0.25.
		assertEquals(0.5, mm[0][0], 1e-12);
		assertEquals(0.125, mm[0][1], 1e-12);
		assertEquals(0.125, mm[0][2], 1e-12);
		assertEquals(0.25, mm[0][3], 1e-12);
		// No 2-mer starting with C was counted, so pseudocounts alone make each next base 1/4.
		assertEquals(0.25, mm[1][0], 1e-12);
		// AAC: 4 2-mers start with A, times P(A|A) = 1/2 and P(C|A) = 1/8.
		assertEquals("AAC", SELEX.getString(16, 3));
		assertEquals(0.25, SELEX.getEst(16, 3, mm, counts), 1e-12);
	}
}
