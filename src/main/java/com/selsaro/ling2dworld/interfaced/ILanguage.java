package com.selsaro.ling2dworld.interfaced;

/**
 * 設置语言接口
 * 
 */
public interface ILanguage {
}
