package com.solvador.command.webdialog.model;

import java.io.Serializable;

/**
 * Header button settings for a web dialog. Strings stay null and fontSize stays -1 until a value
 * is given.
 */
public class WebDialogButtonProperties implements Serializable {
    private static final long serialVersionUID = 914L;

    /** 헤더 버튼 이미지 */
    public String image = null;
    /** 헤더 버튼 강조 이미지 */
    public String highlightedImage = null;
    /** 헤더 버튼 표시 여부 */
    public String visible = null;
    /** 헤더 버튼 글자 */
    public String text = null;
    /** 헤더 버튼 글자 크기 */
    public int fontSize = -1;
    /** 헤더 버튼 글자 색상 */
    public String textColor = null;
    /** 헤더 버튼 글자 정렬 방향 */
    public String textAlign = null;
    /** 헤더 버튼 글꼴 */
    public String font = null;
    /** 커스텀 클릭 이벤트 사용 여부 */
    public boolean useCustomClickEvent = true;
}
