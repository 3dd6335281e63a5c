/*
 * Collects a payment card and checks it field by field. When it passes, the card is handed to
 * storageManager.encrypt, and the screen then either closes or registers the card for auto-pay.
 * The name field gets the keyboard on creation, the number field is formatted by
 * CreditCardTextWatcher, and the expiration field gets a slash after the month is typed. saveCard
 * validates and fills a Card, and saveCardToWeb uses the location and user billing settings to
 * decide whether the server needs updating. saveAutoPay sends that update and pops the back stack
 * on success.
 */
package com.drasavel.storage.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidnetworking.error.ANError;
import com.drasavel.storage.R;
import com.drasavel.storage.models.Card;
import com.drasavel.storage.models.ServiceData;
import com.drasavel.storage.models.Unit;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.utils.CreditCardTextWatcher;
import com.drasavel.storage.utils.CreditCardType;
import com.drasavel.storage.utils.GsonHelper;
import com.drasavel.storage.views.CustomButton;
import com.drasavel.storage.views.CustomEditText;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class AddCardFragment extends BaseFragment {

    interface AddCardFragmentListener {
        void didSaveCard(boolean closeFragment);
    }

    private CustomButton actionButton;
    private CustomEditText nameEditText;
    private CustomEditText numberEditText;
    private CustomEditText expirationEditText;
    private CustomEditText cvvEditText;
    private CustomEditText postalEditText;

    private AddCardFragmentListener listener;
    private Unit unit;

    public AddCardFragment() {

    }

    public static AddCardFragment getInstance(Unit unit, AddCardFragmentListener listener) {
        AddCardFragment fragment = new AddCardFragment();
        fragment.unit = unit;
        fragment.listener = listener;

        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.add_card_fragment, container, false);
        actionButton = v.findViewById(R.id.action_button);

        nameEditText = v.findViewById(R.id.name);
        showKeyboard(nameEditText);

        numberEditText = v.findViewById(R.id.card_number);
        CreditCardTextWatcher creditCardTextWatcher = new CreditCardTextWatcher(numberEditText);
        numberEditText.addTextChangedListener(creditCardTextWatcher);

        expirationEditText = v.findViewById(R.id.card_expiration);
        expirationEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Typing the second character (start 1, one character added) appends a slash and
                // moves the cursor to the end, so "0" then "7" becomes "07/".
                if (start == 1 && (start + count) == 2 && !s.equals("/")) { // month entered, append the separator
                    expirationEditText.setText(s.toString() + "/");
                    expirationEditText.setSelection(expirationEditText.getText().length());
                } else if (start == 3  && (start - before) == 2 && s.equals("/")) {
                    expirationEditText.setText(s.toString().replace("/", ""));
                    expirationEditText.setSelection(expirationEditText.getText().length());
                }
            }
        });

        cvvEditText = v.findViewById(R.id.card_cvv_code);
        postalEditText = v.findViewById(R.id.card_postal_code);

        actionButton.setOnClickListener(button -> {
            saveCard();
        });

        return v;
    }

    private void saveCard() {
        Card card = new Card();

        String name = nameEditText.getText().toString();
        // A name is rejected only when it is both shorter than five characters and has no space:
        // "Al" fails, while "Al B" and "Alexander" pass.
        if (name.length() < 5 && name.contains(" ") == false) {
            showAlertDialog("Name is invalid");
            return;
        }
        card.name = name;

        String cardNumber = numberEditText.getText().toString();
        // Thirteen characters is the shortest accepted length, which also keeps the last-four
        // substring below in range.
        if (cardNumber.length() < 13) {
            showAlertDialog("Card number is invalid");
            return;
        }
        // The detected type maps to the brand string stored on the card. JCB stops the save, and
        // any type without a case here leaves the brand empty.
        CreditCardType type = CreditCardType.detect(cardNumber);
        String brand = "";
        switch (type) {
            case AMERICAN_EXPRESS:
                brand = "amex";
                break;

            case DISCOVER:
                brand = "discover";
                break;

            case JCB:
                showAlertDialog("JCB cards are not supported");
                return;

            case MASTERCARD:
                brand = "master";
                break;

            case VISA:
                brand = "visa";
                break;
        }
        card.brand = brand;
        card.number = cardNumber;

        // Expiration is entered as MM/YY
        String expiration = "";
        int year = -1;
        int month = -1;
        String expirationString = expirationEditText.getText().toString();
        // The expected input is exactly five characters, e.g. "07/27": the split gives "07" and
        // "27", so month is 7, year is 2027 and expiration becomes "2027-07".
        if (expirationString.length() == 5 && expirationString.contains("/") == true) {
            String[] split = expirationString.split("/");
            if (split.length == 2) {
                String monthString = "";
                if (split[0].length() == 2) {
                    month = Integer.parseInt(split[0]);
                    // The month must be 1 to 12, so "00" and "13" are rejected.
                    if (month <= 0 || month >= 13) {
                        showAlertDialog("Expiration month is invalid.");
                        return;
                    }

                    monthString = split[0];
                }

                String yearString = "20" + split[1];
                if (yearString.length() == 4) {
                    year = Integer.parseInt(yearString);
                    // The current date comes from the device's default time zone. A card is good
                    // through its expiration month.
                    LocalDate today = new Date().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                    // If today falls in month 3 of year Y, then month 2 of Y is rejected, while
                    // month 3 of Y or any month of Y+1 passes.
                    if (year < today.getYear() || (year == today.getYear() && month < today.getMonthValue())) {
                        showAlertDialog("Expiration year is invalid.");
                        return;
                    }
                    expiration = yearString;
                }
                expiration += "-" + monthString;
            }
        }
        // An empty expiration here means the input was not five characters with a slash, or did
        // not split into exactly two parts around it.
        if (expiration.length() == 0) {
            showAlertDialog("Expiration is invalid.");
            return;
        }
        card.expirationMonth = month;
        card.expirationYear = year;

        String cvvString = cvvEditText.getText().toString();
        if (cvvString.length() < 3) {
            showAlertDialog("Code is invalid.");
            return;
        }
        card.cvc = cvvString;

        String postalCodeString = postalEditText.getText().toString();
        if (postalCodeString.length() < 5) {
            showAlertDialog("Postal Code is invalid.");
            return;
        }
        card.postalCode = postalCodeString;

        // Also passed to storageManager.encrypt alongside the card JSON.
        card.lastFourDigits = cardNumber.substring(cardNumber.length() - 4);

        // Card.isValid gives a final check after every field check above has passed.
        if (card.isValid() == false) {
            showInvalidCardAlert();
            return;
        }

        // Stored data is cleared, then the card JSON is passed to encrypt with the last four
        // digits, and only then is the server side handled.
        storageManager.clearAsync();
        storageManager.encrypt(getActivity(), card.lastFourDigits, GsonHelper.toJson(card));
        saveCardToWeb(card);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume, so it comes back when the user returns from another
        // screen.
        activityCallback.setActionBarTitle(getString(R.string.enter_payment_method), true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard that onCreateView opened for the name field when this screen is left.
        hideSoftKeyboard();
    }

    private void showInvalidCardAlert() {
        showAlertDialog("Card is invalid.");
    }

    private void saveCardToWeb(Card card) {
        ServiceData serviceData = prefsHelper.getUser().serviceData;
        // Auto-pay is updated only when the location forces it or the user already has auto
        // billing on; otherwise the screen just closes.
        if (prefsHelper.getLocation().forceAutoPay == false && serviceData.autoBilling == false) {
            savedCard(false);
            return;
        }

        saveAutoPay(card);
    }

    private void saveAutoPay(Card card) {
        ProgressDialog spinner = new ProgressDialog(getContext());
        spinner.setMessage(getContext().getString(R.string.saving_auto_pay));
        spinner.show();

        ApiService.updateAutoPay(card, prefsHelper.getUser().serviceData, unit, true, new ApiService.SuccessResponseListener() {
            @Override
            public void onResponse(Boolean success, ANError error) {
                spinner.dismiss();

                // Only an exact TRUE counts as success, so a null result shows the retry message
                // and the screen stays open.
                if (!Boolean.TRUE.equals(success)) {
                    showAlertDialog("There is an issue saving your credit card, please try again.");
                } else {
                    // Auto-pay is recorded locally only after the server accepts the card.
                    prefsHelper.setAutoPay(true);
                    savedCard(true);
                }
            }
        });
    }

    private void savedCard(boolean useCard) {
        // Closes this screen, unless the user has already left it, whatever useCard holds.
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }
}
