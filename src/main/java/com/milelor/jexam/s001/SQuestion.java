/*
 * Holds one quiz question: its sound file name, text, choices in order, and the index of the
 * correct choice and of the user's choice, where -1 means none.
 */
package com.milelor.jexam.s001;

import java.util.ArrayList;
import java.util.List;

public class SQuestion
{
	// 設問
	public String id;
	public String soundFname;
	public String text;
	public int rightAns		= -1;			// 正解
	public List<String> answers=new ArrayList<String>();		// 選択肢
	public int userAns		=	-1;				// ユーザが選択した回答番号

	SQuestion(String s,String t,int r)
	{
		soundFname=s;
		text=t;
		rightAns=r;
		answers.clear();
		userAns=-1;
	}
	
	public void setanswer(String s)
	{
		answers.add(s);
	}
	
	public boolean isCorrect()
	{
		// Until a choice is recorded, userAns is -1, so this is false unless rightAns is also -1.
		return rightAns==userAns;
	}
}
