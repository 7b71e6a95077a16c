package com.raltetix.rs.activity.edit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.rsupport.rs.service.RemoteApiService;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltetix.rs.config.AppConfig;
import com.raltetix.rs.activity.qihoo360.R;
import com.raltetix.rs.net.mode.ConnectMode;
import com.raltetix.rs.util.AppUtil;
import com.raltetix.rs.util.Logger;

/**
 * 지원자 연결의 상태 / 입력 / 요청을 관리하는 Controller 클래스
 */
public final class HelpModeController {
    String logTag;
    AutoConnActivity activity;

    // 업체 정보
    /** 업체 코드 */
    public String counterKey;

    // 화면 요소
    /** 내용이 표시되는 텍스트뷰 */
    public TextView descText;

    /** 연결 상태를 표시하는 이미지뷰 */
    ImageView connImage;

    /** 파라미터를 입력받기 위해 사용되는 입력창들 */
    EditText[] inputFields;

    /** 연결버튼 */
    public Button connectButton;

    /** 상담종료버튼 */
    public Button endButton;

    // 서비스 요청
    /** 응답코드 대기시간 */
    int waitCount;

    // Handler
    /** 업체 상태 */
    public Handler stateHandler;

    /** 입력창 출력 */
    public Handler inputHandler;

    /** 응답코드 */
    public Handler codeHandler;

    /** 컨트롤 설정 */
    public Handler interfaceHandler;

    /**
     * 현재 Activity를 가져와 Controller를 생성한다.
     */
    public HelpModeController() {
        Logger.debug(logTag, "CreatHelpMode");
        logTag = "HelpMode";
        this.activity = (AutoConnActivity) AppUtil.currentActivity;
    }

    /** 도움 모드를 시작한다. */
    public final void start() {
        Logger.debug(logTag, "startHelpMode");

        // 준비가 되었으면 연결을 만들고 해제 쓰레드를 시작한다.
        if (activity.checkProcessReady()) {
            activity.createConnection();
            new HelpModeStopThread(this).start();
        }

        // The ssl flag defaults to true when the intent has no "ssl" extra.
        SharedPreferences.Editor editor = activity.getSharedPreferences(
                "setting", Context.MODE_PRIVATE).edit();
        editor.putString("address",
                activity.getIntent().getStringExtra("serveraddr"));
        editor.putBoolean("ssl",
                activity.getIntent().getBooleanExtra("ssl", true));
        editor.commit();

        // Intent로 전달된 업체코드 값
        counterKey = activity.getIntent().getStringExtra("counterkey");

        Logger.debug(logTag,
                "serveraddr : " + activity.getIntent().getStringExtra("serveraddr"));
        Logger.debug(logTag, "Help_Key : " + counterKey);

        // activity 설정
        initViews();
        // 핸들러 생성
        initHandlers();

        // 설정에 따라 업체 상태를 확인하거나 바로 접속한다.
        if (!AppConfig.skipCompanyState) {
            processCompanyState();
        } else {
            processCompanyConnection();
        }

        // 연결버튼에 리스너를 설정한다.
        connectButton
                .setOnClickListener(new HelpConnectClickListener(this));
        // 상담종료버튼에 리스너를 설정한다.
        endButton.setOnClickListener(new HelpEndClickListener(this));
    }

    /** 화면 초기화 */
    private void initViews() {
        // activity 설정
        ((RelativeLayout) activity.findViewById(R.id.autoconnview))
                .setVisibility(View.GONE);
        LinearLayout container = (LinearLayout) activity
                .findViewById(R.id.contentlayout);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout child_view = (LinearLayout) inflater.inflate(
                R.layout.helpmode_proposalview, null);
        child_view.setLayoutParams(params);
        container.addView(child_view);

        // These lookups work only after child_view is added to the activity's content.
        descText = (TextView) activity.findViewById(R.id.help_desc);
        connImage = (ImageView) activity.findViewById(R.id.help_connimg);

        connectButton = (Button) activity.findViewById(R.id.help_connect);
        endButton = (Button) activity.findViewById(R.id.help_end);
    }

    /** 핸들러 생성 */
    private void initHandlers() {
        // State Handler
        stateHandler = new HelpStateHandler(this);
        // Input UI Handler
        inputHandler = new InputUiHandler(this);
        // Code Info Handler
        codeHandler = new CodeInfoHandler(this);
        // Interface Handler
        interfaceHandler = new HelpInterfaceHandler(this);
    }

    /**
     * 정보 입력을 위한 입력창을 만들어 화면에 추가한다.
     */
    final EditText addInputField(String name, int type, boolean single) {
        // 입력받는 텍스트 뷰가 들어가는 레이아웃
        LinearLayout layout = (LinearLayout) activity
                .findViewById(R.id.help_inputinfo);

        // 텍스트뷰를 담을 레이아웃
        LinearLayout textlayout = new LinearLayout(activity);
        textlayout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textlayout.setLayoutParams(params);

        // 텍스트뷰 객체를 만든다.
        EditText textview = new EditText(activity);
        // 입력 타입 및 크기 조정
        textview.setInputType(type);
        // Text may wrap. IME_ACTION_NEXT moves focus to the following field.
        textview.setHorizontallyScrolling(false);
        textview.setSingleLine(single);
        textview.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // hint 보여주기
        textview.setHint(name);
        textview.setLayoutParams(params);
        // 텍스트 뷰 추가하기
        textlayout.addView(textview);
        layout.addView(textlayout);

        return textview;
    }

    /**
     * 업체 상태 확인을 시작한다.
     * 
     * @return 항상 false
     */
    private boolean processCompanyState() {
        Logger.debug(logTag, "processCompanyState");
        new Thread(new CompanyStateRunnable(this)).start();
        return false;
    }

    /**
     * 업체 접속을 시작한다.
     */
    public final void processCompanyConnection() {
        Logger.debug(logTag, "processCompanyConnection");
        new Thread(new CompanyConnectionRunnable(this)).start();
    }

    /**
     * 취소 요청을 처리한다.
     */
    public final void requestCancel() {
        Logger.debug(logTag, "requestCancel");
        codeHandler.removeMessages(0);
        new Thread(new RequestCancelRunnable(this)).start();
    }

    /**
     * 서버의 상태 코드에 따라 화면의 문구를 변경한다.
     * 
     * @param msg
     *            서버의 상태 코드
     */
    void applyStateMessage(Message msg) {
        // Every branch sets the request-button text. onConnectClick reads that text to restart the
        // company status check instead of connecting.
        if (msg.what == 410) {
            descText.setText(R.string.help_mode_emtyimpassible);
            connectButton.setText(R.string.help_mode_accesinfo_request_bt);
            connImage.setVisibility(View.VISIBLE);
        } else if (msg.what == 409) {
            descText.setText(R.string.help_mode_emtycompany);
            connectButton.setText(R.string.help_mode_accesinfo_request_bt);
            connImage.setVisibility(View.VISIBLE);
        } else {
            descText.setText(R.string.help_mode_accessinfo_fail);
            connectButton.setText(R.string.help_mode_accesinfo_request_bt);
            connImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 입력창들을 만들고, (msg > 0)이면 안내 문구를 넣고 로딩 이미지를 끈다.
     * 
     * @param msg
     *            0보다 크면 안내 문구 표시
     */
    void showInputFields(Message msg) {

        String[] descriptions = ConnectMode.getInstance()
                .getRequestDescriptions();
        String[] inputTypes = ConnectMode.getInstance().getInputTypes();

        // getRequestDescriptions and getInputTypes must each have at least getInputCount entries.
        inputFields = new EditText[ConnectMode.getInstance().getInputCount()];

        // Type matching is case-insensitive and by substring, checked in the order tel, email,
        // name. Only unmatched types get a multi-line field.
        for (int i = 0; inputFields.length > i; i++) {
            if (inputTypes[i].toLowerCase().contains("tel")) {
                inputFields[i] = addInputField(descriptions[i],
                        InputType.TYPE_CLASS_NUMBER, true);
            } else if (inputTypes[i].toLowerCase().contains("email")) {
                inputFields[i] = addInputField(descriptions[i],
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, true);
            } else if (inputTypes[i].toLowerCase().contains("name")) {
                inputFields[i] = addInputField(descriptions[i],
                        InputType.TYPE_CLASS_TEXT, true);
            } else {
                inputFields[i] = addInputField(descriptions[i],
                        InputType.TYPE_CLASS_TEXT, false);
            }
        }

        connectButton.setText(R.string.auto_connect);

        // what 0 comes from the no-input path. That path leaves the description and the loading
        // image unchanged.
        if (msg.what > 0) {
            descText.setText(R.string.help_mode_desc);
        }

        if (msg.what > 0) {
            connImage.setVisibility(View.GONE);
        }
    }

    /**
     * 응답코드 상태를 갱신한다.
     */
    void updateCodeStatus() {
        descText.setText(R.string.help_mode_requestWait);

        // A worked case: codeTimeout 5 gives 300 seconds. waitCount grows by 3 every 3000 ms, so
        // the timeout fires once waitCount reaches 303, after about 101 polls.
        int codeTimeout = ConnectMode.getInstance().codeTimeout * 60;
        String guid = ConnectMode.getInstance().guid;

        int codeStatus = ConnectMode.getInstance()
                .checkCodeStatus(guid);

        // Only 100 ends polling with a connection. Any other status keeps polling until the
        // timeout.
        if (codeStatus == 100) {

            Logger.debug(logTag,
                    "Connect Code : " + ConnectMode.getInstance().connectCode);

            RemoteApiService.notifyState(17);

            activity.connectWithCode(ConnectMode.getInstance().connectCode);
        } else {
            // On timeout, the description is set to the timeover text, so the next connect click
            // resumes polling. waitCount is reset so that run starts from zero.
            if (waitCount > codeTimeout) {
                AppUtil
                        .showToast(AppUtil.getString(R.string.help_mode_requestTimeover));
                RemoteApiService.notifyState(21);
                descText.setText(R.string.help_mode_requestTimeover);
                activity.sendButtonState(true);
                interfaceHandler
                        .sendEmptyMessage(0);
                waitCount = 0;
            } else {
                activity.sendButtonState(false);
                interfaceHandler
                        .sendEmptyMessage(1);
                waitCount += 3;
                // This reschedules itself. Each codeHandler message leads to exactly one more
                // status check.
                codeHandler.sendEmptyMessageDelayed(
                        0, 3000L);
                Logger.debug(logTag,
                        "3 seconds, the connection code : " + waitCount
                                + "seconds");
            }
        }
    }

    /**
     * 입력 컨트롤의 활성화 상태를 설정한다.
     * 
     * @param enabled
     *            true:활성화, false:비활성화
     */
    public final void setControlsEnabled(boolean enabled) {
        // connect 버튼
        if (connectButton != null) {
            connectButton.setEnabled(enabled);
        }

        // 입력창들
        if (inputFields != null) {
            for (int i = 0; inputFields.length > i; i++) {
                if (inputFields[i] != null) {
                    inputFields[i].setEnabled(enabled);
                }
            }
        }
    }

    /**
     * inputFields의 입력값을 문자열 배열로 반환합니다.
     * 
     * @param inputFields
     *            입력값이 채워진 입력창
     * @return 입력값 문자열 배열
     */
    private static String[] readInputTexts(EditText[] inputFields) {
        // Returns null when there are no input fields.
        String[] result = null;

        if (inputFields != null) {
            result = new String[inputFields.length];
            for (int i = 0; result.length > i; i++) {
                result[i] = inputFields[i].getText().toString();
            }
        }

        return result;
    }

    /**
     * 업체 상태를 확인한다.
     * 
     * @return 서버 결과 코드
     */
    private int checkHelpInfo() {
        return ConnectMode.getInstance().checkCompanyStatus(counterKey);
    }

    /**
     * 업체코드와 입력값으로 접속을 요청한다.
     * 
     * @param counterKey
     *            업체코드
     * @param inputs
     *            입력값들
     * @return 서버 결과 코드 문자열
     */
    private static String requestConnection(String counterKey, String[] inputs) {
        return ConnectMode.getInstance().requestConnection(counterKey, inputs);
    }

    /**
     * key에 해당하는 요청의 상태 코드를 얻는다.
     * 
     * @param key
     *            요청 키
     * @return 상태 코드
     */
    private static int queryStatus(String key) {
        return ConnectMode.getInstance().checkCodeStatus(key);
    }

    /**
     * 연결버튼 클릭시 리스너에서 호출되는 메서드.
     */
    public final void onConnectClick() {
        // The visible texts act as the state. Timeover resumes code polling, the request-button
        // text rechecks company status, and anything else sends the connection request.
        if (isTimeoutText()) {
            codeHandler.sendEmptyMessage(0);

        } else if (isRequestButtonText()) {
            processCompanyState();

        } else {
            processCompanyConnection();
        }

    }

    /**
     * 시간초과문구와 문구가 동일한지 반환한다.
     * 
     * @return 시간초과 문구와 동일한 텍스트라면 true, 아니면 false
     */
    private boolean isTimeoutText() {
        // True only while descText holds exactly the text that updateCodeStatus sets on timeout.
        return descText.getText().equals(
                AppUtil
                        .getString(R.string.help_mode_requestTimeover));
    }

    /**
     * 요청버튼문구와 연결버튼 문구가 동일한지 반환한다.
     * 
     * @return 요청버튼 문구와 동일한 텍스트라면 true, 아니면 false
     */
    private boolean isRequestButtonText() {
        // True after applyStateMessage has set the request-button text.
        return connectButton.getText()
                .equals(AppUtil.getString(R.string.help_mode_accesinfo_request_bt));
    }
}
