/*
 * Builds label/value options for Android spinners from a pair of string-array resources, then
 * selects or reads spinner items by their value. An Option shows its label through toString, while
 * equals and hashCode use only the value. A spinner filled with Option objects therefore displays
 * labels, and the select methods match on the stored values.
 */
package com.obmetra.send2printer;

import android.content.Context;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class SpinnerUtils {
	public static class Option<Value> {
		public String label;
		public Value value;
		
		public Option(String label, Value value) {
			this.label = label;
			this.value = value;
		}
		
		@Override
		public boolean equals(Object other) {
			// compare by value, whether given another option or a raw value
			if (other instanceof Option)
				return value.equals(((Option<?>) other).value);
			return value.equals(other);
		}
		
		@Override
		public int hashCode() {
			return value.hashCode();
		}
		
		@Override
		public String toString() {
			return label;
		}
	}
	
	@SuppressWarnings("unchecked")
	public static <Value> List<Option<Value>> loadSpinnerOptions(Context context, int iResLabels, int iResValues, Class<Value> clzValue) {
		List<Option<Value>> output = new ArrayList<Option<Value>>();
		String[] entries = context.getResources().getStringArray(iResLabels);
		String[] values = context.getResources().getStringArray(iResValues);
		for (int i = 0; i < entries.length; i++) {
			String label = entries[i];
			Object o;
			if (clzValue.equals(Integer.class))
				o = Integer.valueOf(values[i]);
			else
				o = values[i];
			output.add(new Option<Value>(label, (Value)o));
		}
		return output;
	}

	/**
	 * Scans the items in order and selects the first one equal to the given option by value,
	 * returning its index. It returns -1 when none match and leaves the selection unchanged. Every
	 * item must be an Option, or the cast throws.
	 */
	public static int selectSpinnerOption(Spinner spinner, SpinnerUtils.Option<?> option) {
        int count = spinner.getCount();
        for (int i = 0; i < count; i++) {
     	   SpinnerUtils.Option<?> so = (Option<?>) spinner.getItemAtPosition(i);
     	   if (so.equals(option)) {
     		   spinner.setSelection(i, true);
     		   return i;
     	   }
        }
        return -1;
	}

	@SuppressWarnings("unchecked")
	public static <Value> int selectSpinnerValue(Spinner spinner, Value value) {
        int count = spinner.getCount();
        for (int i = 0; i < count; i++) {
     	   SpinnerUtils.Option<Value> so = (Option<Value>) spinner.getItemAtPosition(i);
     	   if (so.value.equals(value)) {
     		   spinner.setSelection(i, true);
     		   return i;
     	   }
        }
        return -1;
	}
	
	@SuppressWarnings("unchecked")
	public static <Value> Value getSpinnerValue(Spinner spinner) {
	    Value output = null;
		Option<Value> option = (Option<Value>)spinner.getSelectedItem();
	    if (option != null)
	    	output = option.value;
	    return output;
	}
}
