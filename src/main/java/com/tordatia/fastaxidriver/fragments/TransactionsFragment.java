package com.tordatia.fastaxidriver.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.activity.ActivityApplication;
import com.tordatia.fastaxidriver.adapter.TransactionAdapter;
import com.tordatia.fastaxidriver.callbacks.TransactionListener;
import com.tordatia.fastaxidriver.misc.BackgroundTask;
import com.tordatia.fastaxidriver.misc.DialogHelper;
import com.tordatia.fastaxidriver.models.Transaction;
import com.tordatia.fastaxidriver.parser.TransactionsParser;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/////////////////////////////////////////////////////////////////////////////
//
// Фрагмент на экране транзакций счетов водителя.
//
/////////////////////////////////////////////////////////////////////////////
public class TransactionsFragment extends ListFragment { // Форма списка транзакций я счете водителя
    /////////////////////////////////////////////////////////////////////////////
    private ArrayList<Transaction> transactions = new ArrayList<Transaction>(); // Локальное хранилище истории счета
    private TransactionAdapter transactionAdapter = null; // Адаптер для списка результатов
    private int pageOffset = 0;
    private int lastScrollEnd;
    /////////////////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((ActivityApplication)getActivity()).setBackListener(new ActivityApplication.BackStackHandler(getActivity()));
        return inflater.inflate(R.layout.fragment_transactions, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setupViews(); // Инициализируем обработчики и запрашиваем список транзакций
    }

    private void setupViews()
    {
        /////////////////////////////////////////////////////////////////////////////
        ImageButton backButton1 = (ImageButton) getActivity().findViewById(R.id.backButton1); // Кнопка возврата на главную форму
        backButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager(); // Получаем фрагмент-менеджер
                if (fragmentManager.getBackStackEntryCount() > 0)
                    fragmentManager.popBackStack(); // Меняем фрагмент на заданный с удалением называемых фрагментов стека
            }
        });
        /////////////////////////////////////////////////////////////////////////////
        Button changeBalanceButton = (Button) getActivity().findViewById(R.id.changeBalanceButton); // Кнопка изменения баланса клиента
        // When canChangeBalance() is false the button is both disabled and removed from layout,
        // so its click listener can't fire.
        if(!TordaTiaDriver.getRouteInfo().canChangeBalance())
        {
            changeBalanceButton.setEnabled(false);
            changeBalanceButton.setVisibility(View.GONE);
        }
        changeBalanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangeBalanceDialog();
            }
        });
        /////////////////////////////////////////////////////////////////////////////
        ListView listView = getListView();
        if (listView != null) {
            if(transactions != null) {
                transactionAdapter = new TransactionAdapter(getContext(), transactions);
                setListAdapter(transactionAdapter); // Привязываем к списку только что созданный адаптер
            }
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { // При нажатии на элемент списка
                @Override
                public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                }
            });
            listView.setOnLongClickListener(new View.OnLongClickListener() { // При долгом нажатии на весь список
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() { // При прокрутке списка
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) { }
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Loads the next page only when the last visible row is the last row and that
                    // end position hasn't already started a load. For example, with 10 rows,
                    // first=4 and visible=6 give 10 == 10, so a load starts and lastScrollEnd
                    // becomes 10. Later scroll events at that end do nothing until the list grows
                    // to 20. An empty list gives 0 == 0 but lastScrollEnd is still 0, so no load
                    // starts; the first page comes from the loadTransactions() call at the end of
                    // setupViews.
                    if(firstVisibleItem + visibleItemCount == totalItemCount && lastScrollEnd != (firstVisibleItem + visibleItemCount)) // Пользователь в конце списка
                    {
                        // The step of 10 must equal the page size passed to getTransactions(10,
                        // pageOffset). Offsets run 0, 10, 20, and so on. The offset is raised
                        // before the task is started so that the new request asks for the next
                        // page.
                        pageOffset += 10;
                        loadTransactions(); // Подгружаем очередную "страницу" с результатами
                        lastScrollEnd = firstVisibleItem + visibleItemCount;
                    }
                }
            });
        }
        /////////////////////////////////////////////////////////////////////////////
        loadTransactions(); // Запрашиваем список транзакций и ждём результатов
        /////////////////////////////////////////////////////////////////////////////
    }

    @SuppressLint("InflateParams")
    private void showChangeBalanceDialog() // Диалоговое окно для изменения баланса клиента
    {
        // The order of this array sets the meaning of operationIndex: 0 is a withdrawal and 1 is a
        // replenishment. changeBalance receives true only for index 1.
        final String[] actions = { getString(R.string.withdrawal), getString(R.string.replenishment) };
        // These values stay "" until the user types in a field. The watchers below copy each edit
        // into them, and the positive button reads them.
        final String[] clientNumber = { "" }, amountOfCash = { "" }; // Массивы - обход для анонимных классов
        // The pattern is used with matches(), so the whole text must be one to nine digits, which
        // Integer.parseInt always takes. Signs, spaces, longer numbers and an empty string are rejected.
        final Pattern pattern = Pattern.compile("(\\d{1,9})"); // Шаблон проверки на целочисленные данные
        final int[] operationIndex = { 0 }; // Индекс выбранной операции
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = null;
        if (inflater != null) {
            // Загружаем вёрстку диалогового окна из XML
            view = inflater.inflate(R.layout.dialog_balance, null);
        }

        // Объект для подключения кастомных шрифтов Roboto
        CalligraphyTypefaceSpan typefaceSpan;

        // Формируем кастомный заголовок диалогового окна
        TextView tv = new TextView(getContext());
        tv.setPadding(10,10,10,10);
        tv.setGravity(Gravity.CENTER);
        typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getContext().getAssets(), "fonts/Roboto-Bold.ttf"));
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(getString(R.string.changeBalance));
        // The span covers the whole title, because its length comes from the same string resource
        // that was appended.
        ssb.setSpan(typefaceSpan, 0, getString(R.string.changeBalance).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(ssb, TextView.BufferType.SPANNABLE);
        tv.setTextSize(22);
        // Установка шрифтов и назначение кастомного заголовка
        builder.setCustomTitle(tv);
        builder.setView(view); // Внедряем макет в диалоговое окно
        builder.setCancelable(true); // Указываем что окно можно закрыть кнопкой "Назад"
        // Добавляем основное действие при нажатии на кнопку
        builder.setPositiveButton(getContext().getString(R.string.changeBalance), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The checks run in this order so that Integer.parseInt is reached only after the
                // pattern has confirmed the text is digits. Index 0 is a withdrawal and may not
                // exceed getMinBalanceValue(). Index 1 is a replenishment and may not exceed
                // getMaxBalanceValue().
                if(clientNumber[0].isEmpty() || amountOfCash[0].isEmpty()) {
                    new DialogHelper().showCustomDialog(getContext(), getString(R.string.error),
                            getString(R.string.requiredAllFields));
                } else if(!pattern.matcher(clientNumber[0]).matches()) {
                    new DialogHelper().showCustomDialog(getContext(), getString(R.string.error),
                            getString(R.string.invalidClient));
                } else if(!pattern.matcher(amountOfCash[0]).matches()) {
                    new DialogHelper().showCustomDialog(getContext(), getString(R.string.error),
                            getString(R.string.invalidAmount));
                } else if(operationIndex[0] == 0 && Integer.parseInt(amountOfCash[0]) > TordaTiaDriver.getRouteInfo().getMinBalanceValue()) {
                    new DialogHelper().showCustomDialog(getContext(), getString(R.string.error),
                            getString(R.string.amountCantBeGreaterThan, String.valueOf(TordaTiaDriver.getRouteInfo().getMinBalanceValue())));
                } else if(operationIndex[0] == 1 && Integer.parseInt(amountOfCash[0]) > TordaTiaDriver.getRouteInfo().getMaxBalanceValue()) {
                    new DialogHelper().showCustomDialog(getContext(), getString(R.string.error),
                            getString(R.string.amountCantBeGreaterThan, String.valueOf(TordaTiaDriver.getRouteInfo().getMaxBalanceValue())));
                } else {
                    // Выполняем экшен для изменения баланса, передав индекс операции и остальные параметры
                    changeBalance(Integer.parseInt(clientNumber[0]), Integer.parseInt(amountOfCash[0]), operationIndex[0] == 1);
                }
            }
        });

        // Кнопка закрытия диалога
        builder.setNegativeButton(getContext().getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        // Создаём диалоговое окно на основе заданных ранее параметров
        AlertDialog dialog = builder.create();
        // AlertDialog builds its buttons and custom view on show(), so every findViewById call
        // below must come after this line.
        dialog.show(); // Отображаем диалоговое окно

        // Меняем параметры всех кнопок диалогового окна
        Button button = (Button) dialog.findViewById(android.R.id.button1);
        button.setTextSize(18);
        // Removing the transformation method shows the button text exactly as written, without a
        // theme-applied case change.
        button.setTransformationMethod(null);
        button.setTextColor(getResources().getColor(R.color.colorRed));

        button = (Button) dialog.findViewById(android.R.id.button2);
        button.setTextSize(18);
        button.setTransformationMethod(null);

        button = (Button) dialog.findViewById(android.R.id.button3);
        button.setTextSize(20);

        // Формируем адаптер для воспроизведения списка доступных операций
        ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, actions);
        stringArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // style for list
        // Внедряем адаптер в выпадающий элемент
        Spinner operationSpinner = (Spinner) dialog.findViewById(R.id.operationSpinner);
        operationSpinner.setAdapter(stringArrayAdapter); // Назначаем адаптер
        // Находим элементы с полями формы
        EditText clientNumberForm = (EditText) dialog.findViewById(R.id.clientNumberForm);
        EditText amountOfCashForm = (EditText) dialog.findViewById(R.id.amountForm);
        // Listeners
        // Добавляем все необходимые обработчики для работы с элементами

        // Обработчик изменения номера клиента
        clientNumberForm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) { clientNumber[0] = editable.toString(); }
        });
        // Обработчик изменения суммы сдачи или зачисления
        amountOfCashForm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) { amountOfCash[0] = editable.toString(); }
        });
        // Обработчик выбора операции
        operationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int itemIndex, long l) {
                // Присваиваем глобальному индексу операции текущее положение селектора
                operationIndex[0] = itemIndex;
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
    }

    private void changeBalance(int clientNumber, int amountOfCash, boolean operation_type)
    {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                // Arguments are passed as text, in this order: client number, amount, and "true"
                // or "false" for replenishment. ChangeBalanceTask reads them back by position.
                // Above SDK 11 the task goes to BackgroundTask.THREAD_POOL_EXECUTOR; otherwise
                // execute() is used.
                new ChangeBalanceTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR,
                        String.valueOf(clientNumber), String.valueOf(amountOfCash), String.valueOf(operation_type));
            } else {
                new ChangeBalanceTask().execute(
                        String.valueOf(clientNumber), String.valueOf(amountOfCash), String.valueOf(operation_type));
            }
        }
        catch (RejectedExecutionException ex)
        {
            // A rejected task is only logged. The balance is not changed and the user sees no
            // message.
            Log.e("FragmentTransactions", ex.toString()); // Выводим в консоль текст ошибки
        }
    }

    private void loadTransactions()
    {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                // Each call fetches one page of 10 rows at the current pageOffset.
                new LoadTransactionsTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR); // Запрашиваем список транзакций
            } else {
                new LoadTransactionsTask().execute();
            }
        }
        catch (RejectedExecutionException ex)
        {
            // A rejected load is only logged, while pageOffset has already moved on to the next
            // page.
            Log.e("FragmentTransactions", ex.toString()); // Выводим в консоль текст ошибки
        }
    }

    /**
     * Parsed rows are appended to the same list the adapter was built on, so pages appear in the
     * order their requests finish.
     */
    private final TransactionListener transactionCallback = new TransactionListener() { // Коллбеки для парсера JSON
        @Override
        public void onItemParsed(String date, int type, int orderId, double amount) { // При добавлении транзакции
            transactions.add(new Transaction(date, type, orderId, amount)); // Добавляем транзакцию в список
        }

        @Override
        public void onParseFinished() { // При окончании парсинга
            // transactionAdapter stays null if setupViews found no list view; the exception from
            // that case is caught and logged.
            try { transactionAdapter.notifyDataSetChanged(); } // Уведомляем что список изменился
            catch (Exception e) { Log.e("FragmentTransactions", e.toString()); } // или пишем в дебаг
        }
    };

    /**
     * The task takes no parameters; the page is chosen by reading pageOffset when the request
     * runs.
     */
    private class LoadTransactionsTask extends BackgroundTask<String, Void, String> { // Фоновый поток с запросом транзакций

        @Override
        protected String doInBackground(String... urls)
        {
            if(!TordaTiaDriver.isNetworkAvailable()) return null; // Если интернет недоступен ничего не возвращаем
            // Without a network, null is returned and onPostExecute skips parsing.
            return TordaTiaDriver.getProfile().getTransactions(10, pageOffset); // Выполняем запрос для получения списка транзакций
        }

        @Override
        protected void onPostExecute(String result) // При получении результатов с сервера
        {
            // Если результат пустой, данные не получены или фрагмент не виден пользователю, ничего не делаем
            if(result != null && !result.isEmpty() && TransactionsFragment.this.isAdded()) {
                // Передаём в парсер полученые данные и коллбек для указания действий (см. transactionCallback)
                TransactionsParser.parse(result, transactionCallback);
            }
        }
    }

    // Фоновый поток с запросом на изменение баланса клиента
    private class ChangeBalanceTask extends BackgroundTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            if(!TordaTiaDriver.isNetworkAvailable()) return null; // Если нет интернета - освобождаем процесс
            // params[0] and params[1] always come from String.valueOf of an int in changeBalance,
            // so they parse back to the same values. Any text other than "true" is a withdrawal.
            int clientNumber = Integer.parseInt(params[0]);
            int amountOfCash = Integer.parseInt(params[1]);
            boolean operationType = params[2].equals("true");
            return TordaTiaDriver.getProfile().sendBalanceChange(clientNumber, amountOfCash, operationType, 0);
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Если результат пустой, данные не получены или фрагмент не виден пользователю, ничего не делаем
            if(result != null && !result.isEmpty() && TransactionsFragment.this.isAdded()) {
                JSONArray packet;

                try {
                    // The reply is an object whose "packet" field holds JSON array text, and only
                    // its first element is read. f1 chooses the message, and f2, f3 and f4 are
                    // only inserted into it.
                    JSONObject jsonObject = new JSONObject(result);
                    String rawPacket = jsonObject.getString("packet");

                    // A packet that holds the text "null" means there is nothing to show, and
                    // nothing is displayed.
                    if(!rawPacket.equals("null")) {
                        packet = new JSONArray(rawPacket);
                        JSONObject response = packet.getJSONObject(0);

                        String f1 = response.getString("f1");
                        String f2 = response.getString("f2");
                        String f3 = response.getString("f3");
                        String f4 = response.getString("f4");

                        // An f1 value not listed here shows no message at all.
                        switch (f1) {
                            case "success_withdrawal":
                                new DialogHelper().showCustomDialog(TransactionsFragment.this.getContext(), TransactionsFragment.this.getString(R.string.withdrawal), TransactionsFragment.this.getString(R.string.withdrawalSuccessfully, f3 + " " + TordaTiaDriver.getRouteInfo().getCurrency(), f2));
                                break;
                            case "success_replenishment":
                                new DialogHelper().showCustomDialog(TransactionsFragment.this.getContext(), TransactionsFragment.this.getString(R.string.replenishment), TransactionsFragment.this.getString(R.string.replenishmentSuccessfully, f3 + " " + TordaTiaDriver.getRouteInfo().getCurrency(), f2));
                                break;
                            case "not_enough":
                                new DialogHelper().showCustomDialog(TransactionsFragment.this.getContext(), TransactionsFragment.this.getString(R.string.withdrawal), TransactionsFragment.this.getString(R.string.withdrawalNotEnoughMoney, f2, f3 + " " + TordaTiaDriver.getRouteInfo().getCurrency(), f4 + " " + TordaTiaDriver.getRouteInfo().getCurrency()));
                                break;
                            case "not_permitted":
                                new DialogHelper().showCustomDialog(TransactionsFragment.this.getContext(), TransactionsFragment.this.getString(R.string.error), TransactionsFragment.this.getString(R.string.functionLockedByAdministrator));
                                break;
                            case "not_allowed":
                                new DialogHelper().showCustomDialog(TransactionsFragment.this.getContext(), TransactionsFragment.this.getString(R.string.error), TransactionsFragment.this.getString(R.string.changeBalanceThisClientNotAllowed));
                                break;
                            case "withdrawal_limit":
                                new DialogHelper().showCustomDialog(TransactionsFragment.this.getContext(), TransactionsFragment.this.getString(R.string.error), TransactionsFragment.this.getString(R.string.withdrawalLimit, f3));
                                break;
                            case "replenishment_limit":
                                new DialogHelper().showCustomDialog(TransactionsFragment.this.getContext(), TransactionsFragment.this.getString(R.string.error), TransactionsFragment.this.getString(R.string.replenishmentLimit, f3));
                                break;
                        }
                    }
                } catch (JSONException e) {
                    // A missing field or malformed JSON ends the handling here, so the user sees
                    // no message.
                    Log.e("FragmentTransactions", e.toString()); // Выводим ошибку в дебаг
                }
            }
        }
    }
}
