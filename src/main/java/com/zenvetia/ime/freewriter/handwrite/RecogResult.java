package com.zenvetia.ime.freewriter.handwrite;

/**
 * This model is used to store the candidate result
 * 
 */
public class RecogResult {	
	
	/** The candidates */
	public char mCandidate[];
	/** The AI index of each candidate */
	public char mAI[];

	/**
	 * Equals the length of both arrays and is set only in the constructor.
	 */
	public int num = 0;

	/** The trace start stroke index */
	public short first_stroke;

	/** The trace end stroke index	 */
	public short last_stroke;
	
	/**
	 * 
	 * @param candidate_num - The candiate num
	 */
	public RecogResult(int candidate_num){
		num = candidate_num;
		mCandidate = new char[candidate_num];
		mAI = new char[candidate_num];
	}
	
	/**
	 * Zeroes the candidates and AI values but keeps num and the stroke range.
	 */
	public void resetData(){
		for(int i = 0; i < mCandidate.length; i++){
			mCandidate[i] = 0;
			mAI[i] = 0;
		}
	}	
}
