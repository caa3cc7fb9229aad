/*
 * Orders push messages by receive time, newest first: a larger receive_time sorts earlier, and
 * equal times compare as equal.
 */
package com.igaworks.liveops.model;

import java.util.Comparator;

public class PushEventComparator implements Comparator<PushMsgModel>{

	@Override
	public int compare(PushMsgModel lhs, PushMsgModel rhs) {
		
		long prior1 = lhs.getReceive_time();
		long prior2 = rhs.getReceive_time();
		
		if(prior1 > prior2){
			return -1;
		}
		else if(prior1 == prior2){
			return 0;
		}
		else{
			return 1;
		}
	}
}
