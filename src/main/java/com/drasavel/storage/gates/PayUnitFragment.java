/*
 * Lets the user pay a storage unit's rent balance by card. On create it fetches the unit's balance
 * and shows it as currency. The action button then does one of two things: if no card alias is
 * stored, it reads the card widget, checks the card, encrypts it into storageManager under its
 * last four digits and pays; otherwise it pays straight away. The payment request combines the
 * first stored alias's decrypted card, the CVC held in memory and the balance that loadBalance
 * saved. A successful payment pops this fragment off the back stack, and a failed balance load
 * sends the user to StartupActivity.
 */
package com.drasavel.storage.gates;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drasavel.storage.R;
import com.drasavel.storage.activities.StartupActivity;
import com.drasavel.storage.fragments.BaseFragment;
import com.drasavel.storage.models.Balance;
import com.drasavel.storage.models.Unit;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.utils.GsonHelper;
import com.drasavel.storage.utils.TextLayoutUtils;
import com.drasavel.storage.views.CustomButton;
import com.drasavel.storage.views.CustomEditText;
import com.stripe.android.model.Card;
import com.stripe.android.view.CardInputWidget;

import java.text.NumberFormat;
import java.util.HashMap;

import org.json.JSONObject;

public class PayUnitFragment extends BaseFragment {
    /**
     * Set only by newInstance; read for the title, the balance request and the unit_id parameter.
     */
    private Unit unit;
    /**
     * Null until the balance request answers; getParameters reads its rentBalance as the amount to
     * pay.
     */
    private Balance balance;

    private TextView balanceView;
    private CustomButton actionButton;
    private CardInputWidget cardInputWidget;
    private CustomEditText nameEditText;
    // The code typed with a new card. It goes with this screen's payments only, since a stored
    // card keeps none.
    private String cvc;

    public static PayUnitFragment newInstance(Unit unit) {
        PayUnitFragment fragment = new PayUnitFragment();
        fragment.unit = unit;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started in onCreate, so the request runs while the view is still being inflated.
        loadBalance();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pay_unit, container, false);
        actionButton = view.findViewById(R.id.action_button);
        balanceView = view.findViewById(R.id.amount_due);
        nameEditText = view.findViewById(R.id.name);
        cardInputWidget = view.findViewById(R.id.card_input_widget);
        nameEditText.requestFocus();
        // The label depends on whether storageManager already holds a card alias.
        updateActionButton();
        // hasCard is checked on every click, so once saveCard has stored a card, later clicks go
        // straight to payUnit.
        actionButton.setOnClickListener(v -> {
            if (!hasCard()) {
                saveCard();
            } else {
                payUnit();
            }
        });
        return view;
    }

    private void saveCard() {
        // CardInputWidget gives null when the typed details do not form a card.
        Card card = cardInputWidget.getCard();
        if (card == null) {
            showInvalidCardAlert();
            return;
        }
        storeCardInfo(card);
    }

    @Override
    public void onResume() {
        super.onResume();
        activityCallback.setActionBarTitle(
                String.format("Pay Unit %s", unit.unitName), true);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideSoftKeyboard();
    }

    private void storeCardInfo(Card card) {
        final com.drasavel.storage.models.Card savedCard =
                com.drasavel.storage.models.Card.createFromStripeCard(card);
        // The name comes from its own field, since the card widget does not supply one.
        savedCard.name = nameEditText.getText().toString();
        // This also fails when the brand code was not one of those mapped in createFromStripeCard,
        // because brand is then null.
        if (!savedCard.isValid()) {
            showInvalidCardAlert();
            return;
        }
        // Kept here before saving because the transient cvc is dropped from the stored JSON.
        cvc = savedCard.cvc;
        // The last four digits become the alias that hasCard, updateActionButton and getParameters
        // read back.
        storageManager.encrypt(getActivity(),
                savedCard.lastFourDigits,
                GsonHelper.toJson(savedCard));
        payUnit();
    }

    private void showInvalidCardAlert() {
        showAlertDialog("Card is in-valid.");
    }

    private void loadBalance() {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        ApiService.getUnitBalance(unit, (balance, error) -> {
            progressDialog.dismiss();
            if (balance != null) {
                PayUnitFragment.this.balance = balance;
                // Formats for the default locale; in a US locale a rentBalance of 125.5 shows as
                // $125.50.
                NumberFormat formatter = NumberFormat.getCurrencyInstance();
                balanceView.setText(formatter.format(PayUnitFragment.this.balance.rentBalance));
            } else if (getActivity() != null) {
                startActivity(new Intent(getActivity(), StartupActivity.class));
                getActivity().finish();
            }
        });
    }

    private void payUnit() {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.paying));
        progressDialog.show();
        ApiService.postPayment(unit, new JSONObject(getParameters()),
                (paymentResponse, error) -> {
                    progressDialog.dismiss();
                    if (paymentResponse != null) {
                        // The server can answer without failing and still refuse the payment; its
                        // message is then shown.
                        if (paymentResponse.status) {
                            if (getActivity() != null) {
                                // Returns to the screen that opened this one.
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                        } else {
                            showAlertDialog(paymentResponse.message);
                        }
                    } else {
                        showAlertDialog("Payment failed");
                    }
                });
    }

    private void updateActionButton() {
        if (hasCard()) {
            // Only the first alias is used, matching the card that getParameters decrypts.
            String alias = storageManager.getAliases().get(0);
            actionButton.setText(getString(R.string.pay_with_card, alias));
        } else {
            actionButton.setText("Submit Payment");
        }
    }

    /**
     * Decrypts the first alias's JSON back into a Card. The name is split into first and last
     * parts, and cvv comes from the field rather than the card because the stored card has no cvc.
     * The expiration uses formattedExpiration, so month 7 is sent padded as 07.
     */
    private HashMap<String, Object> getParameters() {
        HashMap<String, Object> params = new HashMap<>();
        String alias = storageManager.getAliases().get(0);
        com.drasavel.storage.models.Card card = GsonHelper.fromJson(
                storageManager.decrypt(alias), com.drasavel.storage.models.Card.class);
        params.put("unit_id", unit.id);
        params.put("f_name", TextLayoutUtils.getFirstName(card.name));
        params.put("l_name", TextLayoutUtils.getLastName(card.name));
        params.put("cc_number", card.number);
        params.put("cvv", cvc);
        params.put("expiration_date", card.formattedExpiration());
        params.put("payment_method", "CREDITCARD");
        params.put("payment_amount", balance.rentBalance);
        return params;
    }

    private boolean hasCard() {
        // An empty alias list means no card has been saved yet.
        return !storageManager.getAliases().isEmpty();
    }
}
