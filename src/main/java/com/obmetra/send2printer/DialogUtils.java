/*
 * Shows a dialog with a question, a text field and an optional list of suggestions, and reports
 * the answer through CallbackInterface. Four overloads all funnel into the first one: the
 * resource-id forms resolve their strings and delegate, and the shorter forms pass no label and no
 * list. Tapping a suggestion copies it into the field, OK passes the field's text to notifyOk, and
 * Cancel calls notifyCancel. Stub lets a caller override only the method it needs.
 */
package com.obmetra.send2printer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class DialogUtils {

	

	
    /** simple question dialog */
    public static void askSimpleQuestionDialog(Activity parent, String strTitle, String strQuestion, String strDefaultAnswer, String strSelectionLabel, List<String> selections, final CallbackInterface callback) {

        LayoutInflater factory = LayoutInflater.from(parent);
        // Inflated with no parent because the AlertDialog supplies the container through setView.
        final View textEntryView = factory.inflate(R.layout.question_dialog, null);
        TextView question = (TextView) textEntryView.findViewById(R.id.question);
        question.setText(strQuestion);
        
        final EditText input = (EditText) textEntryView.findViewById(R.id.input);
        input.setText(strDefaultAnswer);
        
        // The label and list are filled only when there is at least one suggestion; otherwise they
        // stay as the layout defines them.
        if (selections != null && selections.size() > 0) {
            TextView label = (TextView)textEntryView.findViewById(R.id.last_exports_label);
            
            label.setText(strSelectionLabel);
            label.setVisibility(View.VISIBLE);
            
            ListView listView = (ListView)textEntryView.findViewById(android.R.id.list);
            listView.setItemsCanFocus(false);
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    // The position indexes selections directly, because the adapter shows that
                    // same list in the same order.
                    input.setText(selections.get(position));
                    // Selecting the copied text lets typing replace it at once.
                    input.selectAll();
                }
            });
            
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(parent,android.R.layout.simple_list_item_1,selections);
            listView.setAdapter(adapter);
        }
    
        new AlertDialog.Builder(parent)
            .setTitle(strTitle)
            .setView(textEntryView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    // The answer is the field's text at the time OK is pressed; it may be empty,
                    // and a null callback is skipped.
                    if (callback != null) callback.notifyOk(input.getText().toString());
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    /* User clicked cancel */
                    if (callback != null) callback.notifyCancel();
                }
            })
            .create().show();
    }
    

    /** simple question dialog */
    public static void askSimpleQuestionDialog(Activity parent, String strTitle, String strQuestion, String strDefaultAnswer, final CallbackInterface callback) {

       // A null label and null list mean no suggestion section is shown.
       askSimpleQuestionDialog(parent, strTitle, strQuestion, strDefaultAnswer, null, null, callback);
    }
    
    /** simple question dialog */
    public static void askSimpleQuestionDialog(Activity parent, int iResTitle, int iResQuestion, String strDefaultAnswer, int iResSelectionLabel, List<String> selections, final CallbackInterface callback) {

        String strTitle = parent.getResources().getText(iResTitle).toString();
        String strQuestion = parent.getResources().getText(iResQuestion).toString();
        
        askSimpleQuestionDialog(
            parent, 
            strTitle, 
            strQuestion, 
            strDefaultAnswer,             
            iResSelectionLabel==0 ? null : parent.getResources().getText(iResSelectionLabel).toString(), 
            selections, 
            callback);
     }
     
     /** simple question dialog */
     public static void askSimpleQuestionDialog(Activity parent, int iResTitle, int iResQuestion, String strDefaultAnswer, final CallbackInterface callback) {

        // Passes 0 and null so the full form shows no suggestion section.
        askSimpleQuestionDialog(parent, iResTitle, iResQuestion, strDefaultAnswer, 0, null, callback);
     }
    
    
    /** 
     * passed in with askSimpleQuestionDialog()
     */
	public static interface CallbackInterface {
	    public void notifyOk(String strAnswer);
	    /**
	     * Closing the dialog with Back calls neither method, because no cancel listener is set.
	     */
	    public void notifyCancel();
	}
	
	/**
	 * No-op implementation, so a caller can override just one of the two methods.
	 */
	public static class Stub implements CallbackInterface {
		public void notifyOk(String strAnswer) {}
		public void notifyCancel() {}
	}
}
