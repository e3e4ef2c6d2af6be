/*
 * Shows a custom-layout dialog whose title, message, icon, up to three buttons, custom view and
 * cancel icon are described by a DialogModel. The setters only write to the model. onCreate, which
 * Dialog runs when the dialog is first created, finds the views and copies the model into them.
 * Values set after that do not reach the screen, except cancelability, which setCancelable also
 * applies to the cancel icon. A button press runs the stored listener, if any, and then dismisses.
 */
package com.garnolia.framework.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnolia.framework.AppResources.IdResources;
import com.garnolia.framework.AppResources.LayoutResources;

public class SkinnedDialog  extends Dialog{



    /**
     * Lets the anonymous listeners reach this dialog's model and call dismiss or cancel on it.
     */
    SkinnedDialog me = this;
    TextView title;
    TextView message;
    Button button1;
    Button button2;
    Button button3;
    ImageView icon;
    ImageView cancelIcon;
    LinearLayout contentPanel;
    FrameLayout view;

    /**
     * Holds what the dialog should show; a null text field leaves its matching part unfilled.
     */
    class DialogModel{
        public String title;
        public String message;
        public int icon;
        public View.OnClickListener button1Listener;
        public String button1Text;
        public View.OnClickListener button2Listener;
        public String button2Text;
        public View.OnClickListener button3Listener;
        public String button3Text;
        public boolean cancelable = true;
        public View view;
    }

    DialogModel model = new DialogModel();

    public SkinnedDialog(Context context) {
        super(context);

    }




    public void setDialogIcon(int res){
        model.icon = res ;
    }
    public void setDialogTitle(String title){
        model.title = title;
    }

    public void setFirstButton(String text, View.OnClickListener listener){
        model.button1Text = text;
        model.button1Listener = listener;
    }



    public void setDialogMessage(String message){
        model.message = message;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutResources.skinned_dialog);
        try{
            // Any failure here, such as no action bar, is ignored so the rest of the setup still
            // runs.
            getActionBar().hide();
        }
        catch (Exception ex){

        }

        icon = (ImageView) findViewById(IdResources.icon);
        cancelIcon = (ImageView) findViewById(IdResources.cancel_icon);

        title = (TextView) findViewById( IdResources.alertTitle);
        message = (TextView) findViewById(IdResources.message);
        contentPanel = (LinearLayout) findViewById(IdResources.contentPanel);

        button1= (Button) findViewById( IdResources.button1);
        button2= (Button) findViewById( IdResources.button2);
        button3= (Button) findViewById( IdResources.button3);
        view = (FrameLayout) findViewById( IdResources.customPanel);


        // Without a message the whole content panel is hidden rather than left empty.
        if (model.message != null){
            message.setText(model.message);
            contentPanel.setVisibility(View.VISIBLE);
        }else {
            contentPanel.setVisibility(View.GONE);
        }

        if (model.title != null){
            title.setText(model.title);
        }

        // Added only when a view was given and the layout has the custom panel; the panel is
        // cleared first so it holds just that view.
        if (model.view != null  && view != null){
            view.removeAllViews();
            view.addView(model.view);
        }

        icon.setImageResource(model.icon);

        // A button is shown only when its text is set, and null text leaves it as the layout
        // defines it; the listener is read from the model at click time.
        if (model.button3Text != null){
            button3.setVisibility(View.VISIBLE);
            button3.setText(model.button3Text);
            button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (me.model.button3Listener != null){
                        me.model.button3Listener.onClick(v);
                    }
                    me.dismiss();
                }
            });
        }



        if (model.button1Text != null){
            button1.setVisibility(View.VISIBLE);
            button1.setText(model.button1Text);
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (me.model.button1Listener != null){
                        me.model.button1Listener.onClick(v);
                    }
                    me.dismiss();
                }
            });
        }
        if (model.button2Text != null){
            button2.setVisibility(View.VISIBLE);
            button2.setText(model.button2Text);
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (me.model.button2Listener != null){
                        me.model.button2Listener.onClick(v);
                    }
                    me.dismiss();
                }
            });
        }


        if (model.cancelable ){
            cancelIcon.setVisibility(View.VISIBLE);
        }else {
            cancelIcon.setVisibility(View.GONE);
        }

        cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the buttons' dismiss, cancel also notifies any cancel listener before
                // closing.
                me.cancel();
            }
        });
    }

    /**
     * Besides Dialog's back-key behaviour, records the flag for onCreate and, once the views
     * exist, shows or hides the cancel icon at once.
     */
    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
        model.cancelable = flag;
        if(cancelIcon != null)
        cancelIcon.setVisibility( flag ?  View.VISIBLE : View.GONE);
    }


}
