/*
 * Evaluates one targeting condition made of an operator name, a value and a target, returning
 * whether the condition holds. The equality, ordering and "has" operators first convert both sides
 * to long and, if that conversion throws, fall back to Comparable equals or compareTo. The
 * contains operators work on collections with containsAll, and the prefix, postfix and infix
 * operators compare lowercased strings. A null operand, an unknown operator, a type that does not
 * fit the operator, or any exception all give false.
 */
package com.igaworks.liveops.livepopup;

import android.content.Context;

import java.util.Collection;

public class LiveOpsConditionChecker {

	public static final String OP_EQUAL = "equal";
	public static final String OP_CONTAINS = "contains";
	
	public static final String OP_NOT_EQUAL = "not_equal";
	public static final String OP_NOT_CONTAINS = "not_contains";
	
	public static final String OP_PREFIX = "prefix";
	public static final String OP_POSTFIX = "postfix";
	public static final String OP_INFIX = "infix";
	
	public static final String OP_NOT_PREFIX = "not_prefix";
	public static final String OP_NOT_POST_FIX = "not_postfix";
	public static final String OP_NOT_INFIX = "not_infix";
	
	public static final String OP_GREATER = "greater";
	public static final String OP_LESS = "less";

	public static final String OP_GREATER_OR_EQUAL = "greater_or_equal";
	public static final String OP_LESS_OR_EQUAL = "less_or_equal";
	
	public static final String OP_HAS = "has";
	
	/**
	 * value_lhs and target_rhs are expected to be a Number, a String or a Collection.
	 */
	public static boolean isMatch(Context context, String op, Object value_lhs, Object target_rhs) {

		// The outer try turns every unexpected exception, including a null op, into false.
		try{
			// Null on either side is false even for the negated operators, so not_equal of null
			// and 5 is false.
			if(target_rhs == null || value_lhs == null) return false;
			
			if(op.equals(OP_EQUAL) ) {
				
				// Conversion rules shared by every numeric branch: a String goes through
				// Long.parseLong, so "3.5" throws; a Double is truncated toward zero; an Integer
				// is widened; anything else is cast to Long and throws if it is some other type.
				// For example, value 3.9 and target "3" both become 3, so equal is true.
				long lhs = 0, rhs = 0;
				
				try {
					if(value_lhs instanceof String)  lhs = Long.parseLong((String)value_lhs);
					else if(value_lhs instanceof Double) lhs = ((Double)value_lhs).longValue();
					else if(value_lhs instanceof Integer) lhs = ((Integer)value_lhs).longValue();
					else lhs = (Long)value_lhs;
					
					if(target_rhs instanceof String) rhs = Long.parseLong((String)target_rhs);
					else if(target_rhs instanceof Double) rhs = ((Double)target_rhs).longValue();
					else if(target_rhs instanceof Integer) rhs = ((Integer)target_rhs).longValue();
					else rhs = (Long)target_rhs;
					
				}catch(Exception e) {
					// Fallback for operands that did not convert: non-Comparable values give
					// false, otherwise plain equals decides, so "abc" equals "abc" but "3.0" does
					// not equal "3".
					if(!(value_lhs instanceof Comparable<?>) || !(target_rhs instanceof Comparable<?>)) return false;
					return ((Comparable<Object>)value_lhs).equals((Comparable<Object>)target_rhs);
				}
				
				return lhs==rhs;
			}
			
			else if(op.equals(OP_CONTAINS)) {
				if(!(value_lhs instanceof Collection<?>) || !(target_rhs instanceof Collection<?>)) return false;
				// True when every element of the value is in the target: value [a, b] with target
				// [a, b, c] is true, and an empty value is always true.
				return ((Collection<Object>)target_rhs).containsAll((Collection<Object>)value_lhs);
			}
			
			else if(op.equals(OP_NOT_EQUAL)) {
				
				long lhs = 0, rhs = 0;
				
				try {
					if(value_lhs instanceof String)  lhs = Long.parseLong((String)value_lhs);
					else if(value_lhs instanceof Double) lhs = ((Double)value_lhs).longValue();
					else if(value_lhs instanceof Integer) lhs = ((Integer)value_lhs).longValue();
					else lhs = (Long)value_lhs;
					
					if(target_rhs instanceof String) rhs = Long.parseLong((String)target_rhs);
					else if(target_rhs instanceof Double) rhs = ((Double)target_rhs).longValue();
					else if(target_rhs instanceof Integer) rhs = ((Integer)target_rhs).longValue();
					else rhs = (Long)target_rhs;
					
				}catch(Exception e) {
					if(!(value_lhs instanceof Comparable<?>) || !(target_rhs instanceof Comparable<?>)) return false;
					return !((Comparable<Object>)value_lhs).equals((Comparable<Object>)target_rhs);
				}
				
				return lhs!=rhs;
			}
			
			else if(op.equals(OP_NOT_CONTAINS)) {
				if(!(value_lhs instanceof Collection<?>) || !(target_rhs instanceof Collection<?>)) return false;
				// True when at least one element of the value is missing from the target; an empty
				// value gives false.
				return !((Collection<Object>)target_rhs).containsAll((Collection<Object>)value_lhs);
			}
			
			else if(op.equals(OP_PREFIX)) {
				if(!(value_lhs instanceof String) || !(target_rhs instanceof String)) return false;
				// Case-insensitive using the default locale: "Hello" with prefix "he" is true. An
				// empty target string matches prefix, postfix and infix for every value.
				return ((String)value_lhs).toLowerCase().startsWith(((String)target_rhs).toLowerCase());
			}
			
			else if(op.equals(OP_POSTFIX)) {
				if(!(value_lhs instanceof String) || !(target_rhs instanceof String)) return false;
				return ((String)value_lhs).toLowerCase().endsWith(((String)target_rhs).toLowerCase());
			}
			
			else if(op.equals(OP_INFIX)) {
				if(!(value_lhs instanceof String) || !(target_rhs instanceof String)) return false;
				return ((String)value_lhs).toLowerCase().contains(((String)target_rhs).toLowerCase());
			}
			
			
			else if(op.equals(OP_NOT_PREFIX)) {
				if(!(value_lhs instanceof String) || !(target_rhs instanceof String)) return false;
				// The negated string operators also return false for non-String operands, so they
				// are not the exact complement of their positive forms.
				return !((String)value_lhs).toLowerCase().startsWith(((String)target_rhs).toLowerCase());
			}
			else if(op.equals(OP_NOT_POST_FIX)) {
				if(!(value_lhs instanceof String) || !(target_rhs instanceof String)) return false;
				return !((String)value_lhs).toLowerCase().endsWith(((String)target_rhs).toLowerCase());
			}
			else if(op.equals(OP_NOT_INFIX)) {
				if(!(value_lhs instanceof String) || !(target_rhs instanceof String)) return false;
				return !((String)value_lhs).toLowerCase().contains(((String)target_rhs).toLowerCase());
			}
			
			else if(op.equals(OP_GREATER)) {
				
				// Numeric comparison after conversion: value "10" and target 9.7 become 10 and 9,
				// so greater is true.
				long lhs = 0, rhs = 0;
				
				try {
					if(value_lhs instanceof String)  lhs = Long.parseLong((String)value_lhs);
					else if(value_lhs instanceof Double) lhs = ((Double)value_lhs).longValue();
					else if(value_lhs instanceof Integer) lhs = ((Integer)value_lhs).longValue();
					else lhs = (Long)value_lhs;
					
					if(target_rhs instanceof String) rhs = Long.parseLong((String)target_rhs);
					else if(target_rhs instanceof Double) rhs = ((Double)target_rhs).longValue();
					else if(target_rhs instanceof Integer) rhs = ((Integer)target_rhs).longValue();
					else rhs = (Long)target_rhs;
					
				}catch(Exception e) {
					if(!(value_lhs instanceof Comparable<?>) || !(target_rhs instanceof Comparable<?>)) return false;
					// Fallback orders the values with compareTo, so "b" is greater than "a";
					// operands of different types make compareTo throw, and the outer catch
					// returns false.
					return ((Comparable<Object>)value_lhs).compareTo((Comparable<Object>)target_rhs)>0;
				}
				
				return lhs>rhs;
			}
			else if(op.equals(OP_LESS)) {
				long lhs = 0, rhs = 0;
				
				try {
					if(value_lhs instanceof String)  lhs = Long.parseLong((String)value_lhs);
					else if(value_lhs instanceof Double) lhs = ((Double)value_lhs).longValue();
					else if(value_lhs instanceof Integer) lhs = ((Integer)value_lhs).longValue();
					else lhs = (Long)value_lhs;
					
					if(target_rhs instanceof String) rhs = Long.parseLong((String)target_rhs);
					else if(target_rhs instanceof Double) rhs = ((Double)target_rhs).longValue();
					else if(target_rhs instanceof Integer) rhs = ((Integer)target_rhs).longValue();
					else rhs = (Long)target_rhs;
					
				}catch(Exception e) {
					if(!(value_lhs instanceof Comparable<?>) || !(target_rhs instanceof Comparable<?>)) return false;
					return ((Comparable<Object>)value_lhs).compareTo((Comparable<Object>)target_rhs)<0;
				}
				
				// Same conversion and fallback as greater, with the comparison reversed; the two
				// "or equal" branches below follow the same pattern.
				return lhs<rhs;
				
			}
			else if(op.equals(OP_GREATER_OR_EQUAL)) {
				long lhs = 0, rhs = 0;
				
				try {
					if(value_lhs instanceof String)  lhs = Long.parseLong((String)value_lhs);
					else if(value_lhs instanceof Double) lhs = ((Double)value_lhs).longValue();
					else if(value_lhs instanceof Integer) lhs = ((Integer)value_lhs).longValue();
					else lhs = (Long)value_lhs;
					
					if(target_rhs instanceof String) rhs = Long.parseLong((String)target_rhs);
					else if(target_rhs instanceof Double) rhs = ((Double)target_rhs).longValue();
					else if(target_rhs instanceof Integer) rhs = ((Integer)target_rhs).longValue();
					else rhs = (Long)target_rhs;
					
				}catch(Exception e) {
					if(!(value_lhs instanceof Comparable<?>) || !(target_rhs instanceof Comparable<?>)) return false;
					return ((Comparable<Object>)value_lhs).compareTo((Comparable<Object>)target_rhs)>=0;
				}
				
				return lhs>=rhs;
				
			}
			else if(op.equals(OP_LESS_OR_EQUAL)) {
				long lhs = 0, rhs = 0;
				
				try {
					if(value_lhs instanceof String)  lhs = Long.parseLong((String)value_lhs);
					else if(value_lhs instanceof Double) lhs = ((Double)value_lhs).longValue();
					else if(value_lhs instanceof Integer) lhs = ((Integer)value_lhs).longValue();
					else lhs = (Long)value_lhs;
					
					if(target_rhs instanceof String) rhs = Long.parseLong((String)target_rhs);
					else if(target_rhs instanceof Double) rhs = ((Double)target_rhs).longValue();
					else if(target_rhs instanceof Integer) rhs = ((Integer)target_rhs).longValue();
					else rhs = (Long)target_rhs;
					
				}catch(Exception e) {
					if(!(value_lhs instanceof Comparable<?>) || !(target_rhs instanceof Comparable<?>)) return false;
					return ((Comparable<Object>)value_lhs).compareTo((Comparable<Object>)target_rhs)<=0;
				}
				
				return lhs<=rhs;
				
			}
			
			else if(op.equals(OP_HAS)) {
				
				// Both sides are read as bit masks: value 5 (binary 101) against target 7 (111)
				// gives 5 & 7 = 5, so true; against 6 (110) it gives 4, so false. A value of 0
				// always matches.
				long lhs = 0, rhs = 0;
				
				try {
					if(value_lhs instanceof String)  lhs = Long.parseLong((String)value_lhs);
					else if(value_lhs instanceof Double) lhs = ((Double)value_lhs).longValue();
					else if(value_lhs instanceof Integer) lhs = ((Integer)value_lhs).longValue();
					else lhs = (Long)value_lhs;
					
					if(target_rhs instanceof String) rhs = Long.parseLong((String)target_rhs);
					else if(target_rhs instanceof Double) rhs = ((Double)target_rhs).longValue();
					else if(target_rhs instanceof Integer) rhs = ((Integer)target_rhs).longValue();
					else rhs = (Long)target_rhs;
					
				}catch(Exception e) {
					if(!(value_lhs instanceof Comparable<?>) || !(target_rhs instanceof Comparable<?>)) return false;
					return !((Comparable<Object>)value_lhs).equals((Comparable<Object>)target_rhs);
				}
				
				// every bit of lhs is set in rhs
				return (lhs&rhs)==lhs;
			}
			
			// Reached only for an operator name none of the branches recognise.
			return false;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		
	}
}
