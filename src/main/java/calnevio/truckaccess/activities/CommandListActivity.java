/*
 * Shows the orders fetched from the web service for the mode passed in the launching intent, lets
 * the user filter them by typed text, and, after a confirmation dialog, asks the server to plan
 * the picked order. The orders load on a background task started from onCreate; its result comes
 * back through showCommands on the UI thread, which refills the list the adapter was built with.
 * Tapping a row goes through confirmPlanning and planCommand to a second background task, whose
 * boolean outcome reaches onPlanningResult. That method either shows an error or opens the
 * Planning screen and closes this one. Both tasks share the single progressDialog field, which
 * each flow replaces and later dismisses.
 */
package calnevio.truckaccess.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import calnevio.truckaccess.R;
import calnevio.truckaccess.lists.CommandAdapter;
import calnevio.truckaccess.model.Delivery;
import calnevio.truckaccess.service.DataSync;
import calnevio.truckaccess.service.WebServiceClient;
import calnevio.truckaccess.tools.DialogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ecran avec la liste des commandes.
 */
public class CommandListActivity extends BaseActivity {
    /**
     * Mode "Livraison".
     */
    public static String deliveryMode = "Livraison";

    /**
     * Mode "Restitution".
     */
    public static String returnMode = "Restitution";

    /**
     * Texte du bandeau d'état de la connexion.
     */
    private TextView internetHeaderText;

    /**
     * Bandeau d'état de la connexion.
     */
    private LinearLayout internetHeaderLayout;

    /**
     * Liste des commandes chargées depuis le webservice.
     */
    private List<Delivery> commands;

    /**
     * Champs de recherche de texte.
     */
    private EditText filterEditText;

    /**
     * Le mode d'affichage (livraison ou restitution).
     */
    private String mode = "";

    /**
     * List view.
     */
    private ListView listView;

    /**
     * Adapter pour la list view.
     */
    private CommandAdapter adapter;

    /**
     * Affiche la progression pendant les échanges avec le serveur.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws at
        // runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_command_list);
        // The list must exist before initViews, because the adapter is built from this instance
        // and later loads refill it in place.
        commands = new ArrayList<Delivery>();
        initViews();
        loadCommands();
    }

    /**
     * Initialise les vues, lit le mode depuis l'intent et branche
     * l'adapter, le click handler et le filtre.
     */
    private void initViews() {
        filterEditText = (EditText) findViewById(R.id.filterEditText);
        listView = (ListView) findViewById(R.id.listView1);
        internetHeaderText = (TextView) findViewById(R.id.textInternetHeader);
        internetHeaderLayout = (LinearLayout) findViewById(R.id.layoutInternetHeader);

        // The connection banner starts visible when there is no network; a successful load hides
        // it again.
        if (!WebServiceClient.isNetworkAvailable()) {
            internetHeaderLayout.setVisibility(View.VISIBLE);
        }

        // Without a mode extra the mode stays the empty string, and that value is still passed to
        // the adapter and to the order request.
        if (getIntent().hasExtra("mode")) {
            mode = getIntent().getStringExtra("mode");
        }

        // ajouter click handler pour passer à la commande sélectionnée
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Delivery delivery = adapter.getItemAt(position);
                confirmPlanning(delivery);
            }
        });

        adapter = new CommandAdapter(this, R.layout.item_command, commands);
        adapter.setOrigin(mode);
        listView.setAdapter(adapter);
        filterEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // The typed text is lowercased before filtering, so the adapter receives only
                // lowercase input.
                adapter.applyFilter(text.toString().toLowerCase());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Charger les données du serveur.
     */
    private void loadCommands() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.command_list_refresh_progress_dialog_title));
        progressDialog.setMessage(getString(R.string.command_list_refresh_progress_dialog_body));
        progressDialog.show();
        // The request runs off the UI thread; the dialog shown above is dismissed in showCommands
        // when the result arrives.
        new CommandsLoader().execute();
    }

    /**
     * Afficher la liste des commandes.
     *
     * @param commands La liste des commandes chargées du serveur.
     */
    private void showCommands(List<Delivery> commands) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // A null list is treated as a failed load and leaves the previously shown orders
        // untouched.
        if (commands != null) {
            internetHeaderLayout.setVisibility(View.GONE);
            // The field's list is cleared and refilled rather than reassigned, so the instance
            // handed to the adapter in initViews stays the one that holds the data.
            this.commands.clear();
            // This sorts the caller's list in place, using Delivery's natural ordering, before
            // copying it.
            Collections.sort(commands);
            this.commands.addAll(commands);

            adapter.notifyDataSetChanged();
            // After each successful load the filter is reapplied with an empty string, whatever
            // text the search field still holds.
            adapter.applyFilter("");
        } else {
            // With the network up, a null result means the server failed, so the banner shows that
            // message. With no network, the banner keeps the state set in initViews.
            if (WebServiceClient.isNetworkAvailable()) {
                internetHeaderLayout.setVisibility(View.VISIBLE);
                internetHeaderText.setText(R.string.probleme_connexion_serveur);
            }
        }
    }

    /**
     * Confirmer que l'utilisateur veut commencer la planification de cette commande.
     *
     * @param delivery Commande à planifier
     */
    private void confirmPlanning(final Delivery delivery) {
        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                planCommand(delivery);
            }
        };
        DialogInterface.OnClickListener negative = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        // The dialog body is built from the order's ET_REF_COMMANDE and ET_MEMO03 values,
        // formatted into the string resource.
        String body = getString(R.string.command_list_planificatiion_dialog_body, delivery.resolve("ET_REF_COMMANDE"), delivery.resolve("ET_MEMO03"));

        DialogHelper.showConfirmDialogWithLabels(getString(R.string.command_list_planificatiion_dialog_title), body, this,
                positive, getString(R.string.planifier),
                negative, getString(R.string.annuler));
    }

    /**
     * Planifier une livraison/restitution.
     */
    private void planCommand(Delivery delivery) {
        // The task is started before the dialog is created. This is still safe because
        // onPostExecute is posted to the UI thread and cannot run until this method has returned,
        // so progressDialog already points to the new dialog by then.
        new CommandPlanner().execute(delivery.resolve("ET_REF_COMMANDE"));
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.command_list_plannification_progress_dialog_title));
        progressDialog.setMessage(getString(R.string.command_list_plannification_progress_dialog_body));
        progressDialog.show();
    }

    /**
     * Gérer le résultat de la planification d'une commande.
     *
     * @param success {@code true} si réussite et {@code false} sinon.
     */
    private void onPlanningResult(boolean success) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // A failure keeps the user on the list. Success replaces this screen with Planning, so
        // Back does not return here.
        if (!success) {
            DialogHelper.showAlertDialog(getString(R.string.command_list_plannification_error_dialog_title),
                    getString(R.string.command_list_plannification_error_dialog_body),
                    getString(R.string.fermer), this);
        } else {
            startActivity(new Intent(getBaseContext(), Planning.class));
            finish();
        }
    }

    /**
     * Chargement des commandes depuis le serveur en arrière-plan.
     */
    class CommandsLoader extends AsyncTask<Void, Void, List<Delivery>> {
        @Override
        protected List<Delivery> doInBackground(final Void... params) {
            return fetchCommands(params);
        }

        @Override
        protected void onPostExecute(final List<Delivery> items) {
            deliverCommands(items);
        }

        /**
         * Runs on the worker thread. The current mode selects which orders are requested.
         */
        protected List<Delivery> fetchCommands(final Void... params) {
            return WebServiceClient.getOrders(mode);
        }

        /**
         * Runs on the UI thread via onPostExecute, so showCommands can touch views directly.
         */
        protected void deliverCommands(List<Delivery> result) {
            showCommands(result);
        }
    }

    /**
     * Planification d'une commande auprès du serveur en arrière-plan.
     */
    class CommandPlanner extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(final String... params) {
            return planInBackground(params);
        }

        @Override
        protected void onPostExecute(final Boolean item) {
            deliverResult(item);
        }

        protected Boolean planInBackground(String... params) {
            // Only the first parameter is read, the order reference passed by planCommand.
            String id = params[0];
            String s = WebServiceClient.fetchPlanningJson(id);
            boolean result = false;

            // Planning succeeds only when the JSON has an integer "result" greater than zero. For
            // example, 1 gives success, while 0 or -2 give failure. Malformed JSON or a missing
            // key throws JSONException, which is caught, so result stays false.
            try {
                JSONObject json = new JSONObject(s);
                int returncode = json.getInt("result");

                if (returncode > 0) {
                    result = true;
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            if (result) {
                // Synchronisation runs here on the worker thread and only after a successful plan.
                // It finishes before onPostExecute, so Planning starts after the sync call has
                // returned.
                DataSync.synchronize();
            }

            return result;
        }

        protected void deliverResult(Boolean result) {
            // The Boolean is unboxed into onPlanningResult's boolean. planInBackground never
            // returns null, so the unboxing cannot fail.
            onPlanningResult(result);
        }
    }
}
