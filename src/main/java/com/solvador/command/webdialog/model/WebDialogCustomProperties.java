package com.solvador.command.webdialog.model;

import java.io.Serializable;

/**
 * Header layout for a web dialog: left and right buttons, centre title and background colour. Any
 * part may be left null.
 */
public class WebDialogCustomProperties implements Serializable {
    private static final long serialVersionUID = 915L;

    /** 헤더 좌측 버튼 값 */
    public WebDialogButtonProperties headerLeftButton = null;
    /** 헤더 우측 버튼 값 */
    public WebDialogButtonProperties headerRightButton = null;
    /** 헤더 가운데 타이틀 값 */
    public WebDialogTitleProperties headerTitle = null;
    /** 헤더 배경 색상 */
    public String headerColor = null;
}
