/*
 * Holds a k-mer with its score, count, optional string list and an unset flag, and judges two
 * k-mers close by counting mismatches, either aligned or offset by one position.
 */
import java.util.Vector;

public class Eightmer{
	
	String kmer;
	double score;
	int count;
	boolean rep;
	Vector<String> list;
	
	public Eightmer(String i_eightmer, double i_score, int i_count){
		rep=false;
		kmer=i_eightmer;
		score=i_score;
		count=i_count;
	}
	public Eightmer(String i_eightmer, double i_score, int i_count, Vector<String> i_list ){
		rep=false;
		kmer=i_eightmer;
		score=i_score;
		count=i_count;
		list=i_list;
	}
	public double score(){return score;}
	public int count(){return count;}
	public Vector<String> list(){return list;}
	
	
	
	/**
	 * 
	 * @param e the other k-mer, also compared shifted by one position either way
	 * @return true if it is close
	 */
	public boolean close(Eightmer e){
		
		// Close if any of the three alignments has fewer than three mismatches: aligned, this[i]
		// against e[i+1], or this[i+1] against e[i].
		if(hamming(kmer,e.kmer)<3 || hamming(kmer,e.kmer.substring(1))<3 || hamming(kmer.substring(1),e.kmer)<3){
			return true;
		}
		
		return false;
	}
	private int hamming(String s1, String s2){
		int dist=0;
		// Only the overlap of the shorter length is counted, so the extra character left by a
		// shift adds nothing.
		for(int i=0;i<Math.min(s1.length(), s2.length());i++){
			if(s1.charAt(i)!=s2.charAt(i)){
				dist++;
			}
		}
		return dist;
	}
}
