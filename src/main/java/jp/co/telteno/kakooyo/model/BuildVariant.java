/*
 * Stores one value per build variant and returns the value for the current variant cast to String.
 */
package jp.co.telteno.kakooyo.model;

/**
 * Build Variantsごとに異なるString値を持つための汎用クラス
 */
public class BuildVariant {
    private Object devValue;
    private Object releaseValue;
    private Object distributionValue;

	public BuildVariant(Object devValue, Object releaseValue, Object distributionValue) {
		this.devValue = devValue;
		this.releaseValue = releaseValue;
		this.distributionValue = distributionValue;
	}

	/**
	 * 現在のBuild Variantの値を取得する
	 */
	public String getValue()
	{
		String value;
		// The variant name is a fixed literal, so getValue always takes the distribution branch
		// and returns distributionValue.
		String buildVariant = "distribution";

		if ("distribution".equals(buildVariant))
			value = (String)this.distributionValue;
		else if ("release".equals(buildVariant))
			value = (String)this.releaseValue;
		else
			value = (String)this.devValue;

		return value;
	}
}
