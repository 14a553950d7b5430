/*
 * Lets the user choose recipients from a supplied list of retailers, optionally type one extra
 * address, and email a file to all of them. onCreateView reads the subject, retailers and file
 * from workplaceData and builds the list rows. Tapping a retailer row adds it to or removes it
 * from selectedItems and swaps its check image. The send button calls sendByEmail, which gathers
 * the addresses and opens an email chooser with the file attached through FileProvider.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SendWorkplaceFragment extends BaseFragment {
    /**
     * Bundles what the screen shows and sends: the retailers for the rows, the subject for the
     * title and the file to attach; the constructor simply stores each one through its setter.
     */
    public static class WorkplaceShareData {
        List<RetailerListFragment.Retailer> items;
        String subject;
        File file;

        public WorkplaceShareData(List<RetailerListFragment.Retailer> items, String subject, File file) {
            setItems(items);
            setSubject(subject);
            setFile(file);
        }

        public List<RetailerListFragment.Retailer> getItems() {
            return items;
        }

        public void setFile(File file) {
            this.file = file;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public void setItems(List<RetailerListFragment.Retailer> items) {
            this.items = items;
        }

        public String getSubject() {
            return subject;
        }

        public File getFile() {
            return file;
        }
    }

    TextView titleView;
    ListView listView;
    EditText emailField;
    SLVButton sendButton;
    /**
     * Replaced with an empty list each time onCreateView runs, so selections do not survive the
     * view being rebuilt; membership is tested with contains and remove, so it depends on how
     * Retailer defines equality.
     */
    List<RetailerListFragment.Retailer> selectedItems;
    WorkplaceShareData workplaceData;

    public void setEmailField(EditText emailField) {
        this.emailField = emailField;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
    }

    public void setSendButton(SLVButton sendButton){
        this.sendButton = sendButton;
    }

    /**
     * Must be called before the view is created, since onCreateView reads the subject and items
     * from this object. A screen the system restores without it creates no view.
     */
    public void setWorkplaceData(WorkplaceShareData workplaceData) {
        this.workplaceData = workplaceData;
    }

    public void setSelectedItems(List<RetailerListFragment.Retailer> selectedItems) {
        this.selectedItems = selectedItems;
    }

    /**
     * Recipients are the selected retailers' emails in the order they were tapped, then the typed
     * address; duplicates are kept, so a retailer whose email is also typed receives it twice.
     */
    void sendByEmail() {
        List<String> emails = new ArrayList<>();
        for (RetailerListFragment.Retailer r : selectedItems) {
            emails.add(r.getEmail());
        }

        String typedEmail = emailField.getText().toString().trim();
        typedEmail = typedEmail.replace(" ", "");
        if (!typedEmail.equals("")) {
            emails.add(typedEmail);
        }

        // With no recipients an alert is shown instead of the chooser; if the builder cannot be
        // created the method returns without any feedback to the user.
        if (emails.size() == 0) {

            AlertDialogFragment.AlertDialogBuilder alertDialogBuilder = null;

            try {
                alertDialogBuilder = new AlertDialogFragment.AlertDialogBuilder(getActivity());
            } catch (AlertDialogFragment.AlertHostException e) {
                e.printStackTrace();
                return;
            }

            alertDialogBuilder
                    .setTitle(Localization.translate("txt_089"))
                    .setDescription(Localization.translate("txt_139"))
                    .setCancelButton(Localization.translate("txt_142"), null)
                    .show();
            return;
        }

        AccountManager.getInstance().sendEvent("Chantier", "Envoi par e-mail", "", null);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // Intent.EXTRA_EMAIL expects a String array, so the list is copied into one of the same
        // size.
        String[] recipients = new String[emails.size()];
        int i = 0;
        for(String email : emails)
        {
            recipients[i] = email;
            i++;

        }
        sendIntent.setType("vnd.android.cursor.dir/email_v2");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        // The read grant lets the receiving mail app open the content URI;
        // FileProvider.getUriForFile throws IllegalArgumentException if the file lies outside the
        // paths configured for that authority.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.jaltenix.be.fileprovider", workplaceData.getFile()));
        startActivity(Intent.createChooser(sendIntent, Localization.translate("txt_057")));
        // The fragment is popped straight after the chooser starts, without waiting to learn
        // whether the mail was sent.
        getNavigationController().popCurrentFragment();

    }

    @Override
    protected int getLayoutId() {
        return R.layout.send_workplace_screen;
    }

    /**
     * One value per list row; the adapter picks the row layout from it.
     */
    enum ListItemType {
        Title,
        Default,
        Retailer
    }

    /**
     * For title and default rows, convertView is reused only when its id matches that layout's id;
     * retailer rows are reused whenever convertView is a SendWorkplaceListItemLayout.
     */
    class RetailerListAdapter extends BaseListAdapter<ListItemType> {

        public RetailerListAdapter(Context context, int resource, List<ListItemType> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ListItemType itemType = getItem(position);

            switch (itemType) {
                case Title:
                    return convertView != null && convertView.getId() == R.id.sendWorkplaceListTitleItemLayout ? convertView : getActivity().getLayoutInflater().inflate(R.layout.send_workplace_list_title_item, null);
                case Default:
                    return convertView != null && convertView.getId() == R.id.retailersListDefaultItemLayout ? convertView : getActivity().getLayoutInflater().inflate(R.layout.retailers_list_default_item, null);
                case Retailer:
                    SendWorkplaceListItemLayout rowView = convertView instanceof SendWorkplaceListItemLayout ? (SendWorkplaceListItemLayout)convertView : (SendWorkplaceListItemLayout)getActivity().getLayoutInflater().inflate(R.layout.send_workplace_list_item, null);

                    // Row 0 is the title, so retailers start at row 1
                    final RetailerListFragment.Retailer retailer = workplaceData.getItems().get(position - 1);

                    final SendWorkplaceListItemLayout layout = rowView;
                    // Overwrites the view id with the adapter position so the asynchronous load
                    // callback can check the row still shows this retailer.
                    rowView.setId(position);

                    // Redrawn from selectedItems on every bind, so a recycled row shows the right
                    // state for its new retailer.
                    rowView.getSelectedImageView().setImageDrawable(selectedItems.contains(retailer) ? WorkplacesScreenFragment.getSelectedDrawable(getActivity()) : WorkplacesScreenFragment.getUnselectedDrawable(getActivity()));

                    // Cleared so a recycled row does not show the previous retailer's name and
                    // address while this one loads.
                    rowView.getNameView().setText(null);
                    rowView.getAddressView().setText(null);

                    retailer.load(new Runnable() {
                        @Override
                        public void run() {
                            // Skip if the row has been recycled for another position
                            if (layout.getId() != position)
                                return;

                            layout.getNameView().setText(retailer.getName());
                            layout.getAddressView().setText(retailer.getAddress());
                        }
                    });

                    return rowView;
            }

            return null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Without data no view is created.
        if (workplaceData == null) return null;
        AccountManager.getInstance().sendScreen("Envoi chantier");

        View v = super.onCreateView(inflater, container, savedInstanceState);

        setTitleView((TextView)v.findViewById(R.id.titleView));
        setListView((ListView)v.findViewById(R.id.listView));
        setEmailField((EditText)v.findViewById(R.id.emailAddressText));
        setSendButton((SLVButton)v.findViewById(R.id.sendButton));

        setSelectedItems(new ArrayList<RetailerListFragment.Retailer>());

        titleView.setText(workplaceData.getSubject());

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendByEmail();
            }
        });

        List<ListItemType> data = new ArrayList<>();
        data.add(ListItemType.Title);

        List<RetailerListFragment.Retailer> items = workplaceData.getItems();

        // Three retailers give rows [Title, Retailer, Retailer, Retailer]; none give [Title,
        // Default], so list position p maps to retailer p - 1.
        if (workplaceData.getItems().size() > 0)
            for (RetailerListFragment.Retailer r : items) {
                data.add(ListItemType.Retailer);
        }
        else
            data.add(ListItemType.Default);

        listView.setAdapter(new RetailerListAdapter(getActivity(), 0, data));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Skip the title row
                position--;

                if (position < 0)
                    return;
                // Also ignores the Default row: with no retailers its position 1 becomes 0, which
                // is not below the size of 0.
                if (position >= workplaceData.getItems().size())
                    return;

                // getChildAt counts only visible children, so the adapter position is offset by
                // the first visible one; tapping adapter position 5 (retailer 4) while position 2
                // is first on screen gives child 3.
                SendWorkplaceListItemLayout rowView = (SendWorkplaceListItemLayout)listView.getChildAt((position + 1) - listView.getFirstVisiblePosition());

                RetailerListFragment.Retailer item = workplaceData.getItems().get(position);
                // Toggles membership and updates only the tapped row's image; other rows pick up
                // the state the next time getView binds them.
                if (selectedItems.contains(item)) {
                    selectedItems.remove(item);
                    rowView.getSelectedImageView().setImageDrawable(WorkplacesScreenFragment.getUnselectedDrawable(getActivity()));
                }
                else {
                    selectedItems.add(item);
                    rowView.getSelectedImageView().setImageDrawable(WorkplacesScreenFragment.getSelectedDrawable(getActivity()));
                }
            }
        });

        return v;
    }
}
