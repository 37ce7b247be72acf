package com.solvador.command.webdialog.model;

import java.io.Serializable;

/**
 * Header title settings. Strings stay null and fontSize stays -1 until a value is given.
 */
public class WebDialogTitleProperties implements Serializable {
    private static final long serialVersionUID = 916L;

    /** 헤더 타이틀 글자 */
    public String text = null;
    /** 헤더 타이틀 이미지 */
    public String image = null;
    /** 헤더 타이틀 표시 여부 */
    public String visible = null;
    /** 헤더 타이틀 글자 색상 */
    public String textColor = null;
    /** 헤더 타이틀 글자 크기 */
    public int fontSize = -1;
    /** 헤더 타이틀 글자 정렬 방향 */
    public String textAlign = null;
    /** 헤더 배경 색상 */
    public String backgroundColor = null;
    /** 헤더 글꼴 */
    public String font = null;
    /** 헤더 자동 스크롤 방향 */
    public String autoScrollDirection = null;
}
