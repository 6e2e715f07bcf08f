package com.dalnoren.videoedit.effect.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalnoren.videoedit.common.MathUtils;
import com.dalnoren.videoedit.common.processing.effect.EffectClip;

public class WhiteBalanceEffect extends EffectClip {

	private float temperatureShift;
	private float temperature;
	private float tint;
	private float tintShift;

	/**
	 * @param inPointUs start time of effect
	 * @param outPointUs end time of effect
	 * @param temperature valid temperature color values should be in the range of 2000 K - 8000 K
	 */
	public WhiteBalanceEffect(long inPointUs, long outPointUs, float temperature) {
		this(inPointUs, outPointUs, temperature, 0);
	}

	public WhiteBalanceEffect(long inPointUs, long outPointUs, float temperature, float tint) {
		super(EffectType.WHITE_BALANCE, inPointUs, outPointUs);
		setTemperature(temperature);
		setTint(tint);
	}

	/**
	 * Clamped to 2000..8000 K. The slope below 5000 K is steeper, so 2000 K gives -1.2, 5000 K
	 * gives 0, and 8000 K gives 0.18.
	 */
	public void setTemperature(float temperature) {
		this.temperature = MathUtils.clamp(temperature, 2000, 8000);

		// Calculate the actual temperature fragment shader factor
		if (this.temperature < 5000) {
			temperatureShift = (float) (0.0004 * (this.temperature - 5000.0));
		} else {
			temperatureShift = (float) (0.00006 * (this.temperature - 5000.0));
		}
	}

	/**
	 * Clamped to -100..100 and scaled to -1..1, so 50 gives 0.5.
	 */
	public void setTint(float tint) {
		this.tint = MathUtils.clamp(tint, -100, 100);

		tintShift = (float) (this.tint / 100.0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public float getTemperatureShift() {
		return temperatureShift;
	}

	public float getTint() {
		return tint;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The set values are written, temperature then tint, and the Parcel constructor derives
		// the shifts from them in this order.
		super.writeToParcel(out, flags);
		out.writeFloat(temperature);
		out.writeFloat(tint);
	}

	public static final Parcelable.Creator<WhiteBalanceEffect> CREATOR = new Parcelable.Creator<WhiteBalanceEffect>() {
		@Override
		public WhiteBalanceEffect createFromParcel(Parcel in) {
			return new WhiteBalanceEffect(in);
		}

		@Override
		public WhiteBalanceEffect[] newArray(int size) {
			return new WhiteBalanceEffect[size];
		}
	};

	public WhiteBalanceEffect(Parcel in) {
		super(in);
		setTemperature(in.readFloat());
		setTint(in.readFloat());
	}
}
