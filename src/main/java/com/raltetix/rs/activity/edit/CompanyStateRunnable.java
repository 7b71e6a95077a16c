/*
 * Background job that asks ConnectMode for the company status of counterKey and routes the result
 * to HelpModeController's handlers. Status 100 with a positive input count builds the input fields
 * with the guide text and re-enables controls. Status 100 with no inputs posts inputHandler
 * message 0 and starts the connection job at once. Any other status is sent to stateHandler as the
 * message code, which picks the description text.
 */
package com.raltetix.rs.activity.edit;

import com.raltetix.rs.net.mode.ConnectMode;
import com.raltetix.rs.util.Logger;

/** 업체 상태 확인 */
final class CompanyStateRunnable implements Runnable {
    final HelpModeController owner;

    CompanyStateRunnable(HelpModeController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {

        // 업체 상태 확인을 시작하였다고 표시한다.
        owner.activity.sendButtonState(false);
        owner.interfaceHandler
                .sendEmptyMessage(1);

        int companyState = ConnectMode.getInstance()
                .checkCompanyStatus(owner.counterKey);

        Logger.debug(owner.logTag,
                "help_inforetcode : " + companyState);

        if (companyState == 100) {
            int inputCount = ConnectMode.getInstance().getInputCount();

            // inputCount>0 : 정보 입력 화면 show
            if (inputCount > 0) {
                owner.inputHandler
                        .sendEmptyMessage(1);
                owner.activity.sendButtonState(true);
                owner.interfaceHandler
                        .sendEmptyMessage(0);
            }
            // inputCount<=0 : 입력 없이 바로 접속.
            else {
                owner.inputHandler
                        .sendEmptyMessage(0);
                // Controls stay disabled here; the connection job re-enables them if the request
                // fails.
                owner.processCompanyConnection();
            }
        } else {
            // 서버의 상태코드에 따라 UI를 설정한다.
            owner.stateHandler.sendEmptyMessage(companyState);
            owner.activity.sendButtonState(true);
            owner.interfaceHandler
                    .sendEmptyMessage(0);
        }
    }
}
