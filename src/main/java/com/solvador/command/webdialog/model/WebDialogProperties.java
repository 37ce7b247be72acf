package com.solvador.command.webdialog.model;

import java.io.Serializable;

/**
 * Settings for a web dialog. Every text field starts as null and useOldTheme starts as false, so a
 * value that is never set stays unset.
 */
public class WebDialogProperties implements Serializable {
    private static final long serialVersionUID = 913L;

    /**
     * 이전 테마 사용 여부
     */
    public boolean useOldTheme = false;

    /** closeBtn 문자 */
    public String headerCloseButtonText = null;

    /** headerTitleText 문자 */
    public String headerTitleText = null;

    /** 헤더 텍스트 정렬 */
    public String headerTextAlign = null;

    /** backBtn 문자 */
    public String headerBackButtonText = null;

    /** forwardBtn 문자 */
    public String footerForwardButtonText = null;

    /** 시스템 브라우저 열기 문자 */
    public String footerSystemBrowserButtonText = null;

    /** backBtn 문자 */
    public String footerBackButtonText = null;

    /** 헤더 자동 스크롤 방향 */
    public String autoScrollDirection = null;

    /** 인자값 */
    public String argument = null;

    /** 서버로 보내야할 헤더값 */
    public String reqHeaderValues = null;

    /** 커스텀 설정 데이터 */
    public WebDialogCustomProperties custom = null;
}
