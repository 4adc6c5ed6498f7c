package com.miterix.api.ads.sdk;

import com.miterix.api.ads.sdk.data.types.MiterixGenderType;

/**
 * The user's targeting data that the ad requests carry.
 */
public class MiterixUserConfig {

    /**
     * -1 lies outside the 1 to 119 range that is sent, so no age goes out until setAge is called.
     * Gender stays null until set.
     */
    private int age = -1;
    private MiterixGenderType gender;

    /**
     * @param age the user's age; a value outside 1 to 119 is not sent
     */
    public MiterixUserConfig setAge(int age) {
        this.age = age;
        return this;
    }

    public MiterixUserConfig setGender(MiterixGenderType gender) {
        this.gender = gender;
        return this;
    }

    public int getAge() {
        return age;
    }

    public MiterixGenderType getGender() {
        return gender;
    }
}
