/*
 * Orders String arrays so entries whose element 3 is "*" come first, "#" entries come last, and
 * ties are broken by comparing element 2.
 */
package com.pelverel.nvideo.kit;

import java.util.Comparator;

/**
 * 排列的工具类
 */
public class PinyinComparator implements Comparator {


    public int compare(Object o1, Object o2) {
    	String[] pinyinStr1 = (String[]) o1;
    	String[] pinyinStr2 =(String[])o2;
		if(pinyinStr1[3].equals("*")&&pinyinStr2[3].equals("*"))
    	{
    		return pinyinStr1[2].compareTo(pinyinStr2[2]);
    	}
    	else if(pinyinStr1[3].equals("#")&&pinyinStr2[3].equals("#"))
    	{
    		return pinyinStr1[2].compareTo(pinyinStr2[2]);
    	}
    	else
    	{
    		// Mixed markers: a "*" on the left or a "#" on the right puts o1 first, so ("*",
    		// other) and (other, "#") both return -1.
    		if(pinyinStr1[3].equals("*")||pinyinStr2[3].equals("#"))
    		{    			
    			return -1;
    		}
    		else if(pinyinStr1[3].equals("#")||pinyinStr2[3].equals("*"))
    		{
    			return 1;
    		}
    		else
    		{
    			return pinyinStr1[2].compareTo(pinyinStr2[2]);
    		}
    			
    	}
	}
}
