/*
 * Drives a five-step guided tour over the main screen with one ShowcaseView, advancing one step
 * per click on its button. currentStep holds the index of the next step to show, and showStep
 * renders that step and then increments it. Leaving the connection step with no active computer
 * rewinds to the computer-search step. resumeAtStep re-enters the connection step only while the
 * search step is on screen. running is true from start until the last step hides the overlay.
 */
package com.rallerel.butsaty.pcremotecontrol;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

public class SetupWizard implements View.OnClickListener {

    MainActivity activity;

    DrawerLayout drawerLayout;

    private ShowcaseView showcaseView;

    /**
     * Index of the next step to render, from 0 to 4; it becomes 5 once the tour has ended.
     */
    private int currentStep = 0;
    private int connectionStep = 2;
    public boolean running = false;

    public SetupWizard(MainActivity activity, DrawerLayout drawerLayout) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
    }


    /**
     * Shows an introduction screen that is not one of the numbered steps, and the first click then
     * renders step 0 because currentStep is still 0.
     */
    public void start() {
        showcaseView = new ShowcaseView.Builder(activity)

                .setContentTitle("Setup wizard")
                .setContentText("\nMobile app works successfully. \nFor configure your computer press 'Next' button.")
                .setTarget(Target.NONE)
                .setStyle(R.style.NormalShowcaseTheme)
                .setOnClickListener(this)
                .build();

        showcaseView.setButtonText(activity.getString(R.string.nextText));
        running = true;
    }

    public boolean showStep() {

        // A value of 3 here means the connection step is on screen, so with no active computer
        // this click comes from its Retry button. Rewinding gives 1, so the search step is shown
        // again and currentStep ends at 2.
        if (currentStep == (connectionStep + 1) && activity.activeComputer == null) {
            return showPreviousStep();
        }

        switch (currentStep) {
            case 0:
                drawerLayout.closeDrawers();
                showcaseView.setContentTitle("Step 1 of 4 \nSetup server part.\n");
                showcaseView.setContentText(activity.getText(R.string.open_link_via_pc_text));
                showcaseView.setShowcase(Target.NONE, false);
                showcaseView.setButtonText(activity.getText(R.string.ok));
                showcaseView.showButton();
                showcaseView.setStyle(R.style.NormalShowcaseTheme);

                break;

            case 1:
                drawerLayout.closeDrawers();
                drawerLayout.openDrawer(GravityCompat.START);
                showcaseView.setContentTitle("Step 2 of 4 \nClick here to find your computer.");
                showcaseView.setContentText("\nAfter pushing the search button please wait when your computer will be found." +
                        " It can take some time.\n" +
                        "\n" +
                        "Here will appear all computers from your local WiFi network.");

                showcaseView.hideButton();
                showcaseView.setShowcase(new ViewTarget(activity.findViewById(R.id.refreshComputersBTN)), false);
                showcaseView.setStyle(R.style.NormalShowcaseTheme);


                break;
            case 2:
                drawerLayout.closeDrawers();

                // The button is shown only in the failure branch, labelled Retry. Its click
                // reaches showStep with currentStep at 3, which triggers the rewind above.
                if (activity.activeComputer != null) {
                    showcaseView.setShowcase(new ViewTarget(activity.findViewById(R.id.volumeUpBtn)), false);
                    showcaseView.setContentTitle("Step 3 of 4 \nConnected.");
                    showcaseView.setContentText("\nNow your phone paired with your computer.\nTap the volume button to check it out.");
                    showcaseView.setStyle(R.style.GreenShowcaseTheme);
                    showcaseView.hideButton();
                } else {
                    showcaseView.setContentTitle("Step 3 of 4 \nCan't connect to your computer.");
                    showcaseView.setContentText("\nIt may be the following reasons:\n" +
                            "1. Make sure your phone and computer are in the same WiFi network.\n" +
                            "2. Execute PCManagerUIClient.exe manually and try again.\n" +
                            "3. Reboot your computer and try again.\n" +
                            "4. Your antivirus or firewall locked the application. Configure them and try again.");

                    showcaseView.setShowcase(Target.NONE, false);
                    showcaseView.setStyle(R.style.RedShowcaseTheme);
                    showcaseView.setButtonText(activity.getString(R.string.retry));
                    showcaseView.showButton();
                }
                break;
            case 3:
                drawerLayout.closeDrawers();
                drawerLayout.openDrawer(GravityCompat.END);
                showcaseView.setContentTitle("Final step \nAdd your own functional.");
                showcaseView.setContentText("\nHere you can add hotkey commands. \nPress the button to configure a new hotkey.");
                showcaseView.setStyle(R.style.NormalShowcaseTheme);
                showcaseView.hideButton();
                showcaseView.setShowcase(new ViewTarget(activity.findViewById(R.id.addHotKey)), false);

                break;

            case 4:
                showcaseView.hide();
                running = false;
                break;
        }

        currentStep++;

        // After steps 0 to 3, currentStep is 1 to 4 and the result is true. After step 4 it is 5,
        // and false signals that the tour has ended.
        return currentStep <= 4 && currentStep > 0;
    }

    public boolean showPreviousStep() {
        // Subtracts two because currentStep already points one past the step on screen; e.g. 3
        // becomes 1, the step before the one last shown.
        currentStep -= 2;
        return showStep();
    }

    /**
     * Acts only when currentStep is 2, which means step 1 (the search) is showing. It then renders
     * the connection step in green if activeComputer is set, or in red with Retry otherwise.
     */
    public void resumeAtStep() {
        if (currentStep == connectionStep) showStep();
    }

    @Override
    public void onClick(View view) {
        showStep();
    }
}
