/*
 * Converts server codes (statuses, roles, facet keys, option values) into localized display text,
 * builds the query-string fragments that list, filter and compose requests are made from, and
 * regroups fetched pages under synthetic header rows. Every translation reads a string resource
 * through ObmeniaApplication.getAppContext(), so that context must exist before any of these
 * helpers run. The create*Param methods, except createListParams, begin their fragment with "&"
 * and join multiple ids with "^^", so the "page=…" fragment suits the start of a query and the
 * others can be appended after it. The grouping helpers are driven by correctGrCheckIn and
 * correctGrProjectList, which swap a page's items for the grouped list and reset its total to
 * match. All members are static and keep no state between calls.
 */
package com.obmenia.lenzofleet.util;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.maps.model.LatLng;
import com.obmenia.lenzofleet.ObmeniaApplication;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.client.PageIterator;
import com.obmenia.lenzofleet.core.domain.BaseItem;
import com.obmenia.lenzofleet.core.domain.CheckIn;
import com.obmenia.lenzofleet.core.domain.Project;
import com.obmenia.lenzofleet.core.domain.User;
import com.obmenia.lenzofleet.core.domain.filter.Facet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class ServiceUtils {

    /**
     * Query-string keys, each already ending in "=", so a value can be concatenated straight after
     * them; GROUP carries the "sort_by=" key that createGroupingParam emits.
     */
    private static final String PAGE = "page=";
    private static final String PER_PAGE = "per_page=";
    private static final String LOCATION = "location=";
    private static final String ASSIGNEE = "assignee=";
    private static final String PROJECT = "project=";
    private static final String CITY = "city=";
    private static final String CHANNEL = "channel=";
    private static final String SEARCH = "search=";
    private static final String GROUP = "sort_by=";
    private static final String LAT = "lat=";
    private static final String LON = "lon=";

    /**
     * Maps an upper-case check-in status code to its localized label and returns any unknown code
     * unchanged, so callers always get something printable. Each test compares the original status
     * rather than result, and the literals are distinct, so at most one branch fires. A null
     * status throws NullPointerException at the first equals call. correctByStatusProject and
     * correctCheckByStatus use this for their header titles.
     */
    public static String getNormalStatus(String status) {
        String result = status;
        if (status.equals("CHECKED_IN")) result = ObmeniaApplication.getAppContext().getString(R.string.st_checked_in);
        if (status.equals("CHECKED_OUT")) result = ObmeniaApplication.getAppContext().getString(R.string.st_checked_out);
        if (status.equals("CHECKED_IN_WRONG_LOCATION")) result = ObmeniaApplication.getAppContext().getString(R.string.st_checked_in_wrong_location);
        if (status.equals("CHECKED_OUT_WRONG_LOCATION")) result = ObmeniaApplication.getAppContext().getString(R.string.st_checked_out_wrong_location);
        if (status.equals("CHECKED_IN_LATE")) result = ObmeniaApplication.getAppContext().getString(R.string.st_checked_in_late);
        if (status.equals("CHECKED_OUT_EARLY")) result = ObmeniaApplication.getAppContext().getString(R.string.st_checked_out_early);
        if (status.equals("ABSENT")) result = ObmeniaApplication.getAppContext().getString(R.string.st_absent);
        if (status.equals("OK")) result = ObmeniaApplication.getAppContext().getString(R.string.st_ok);
        if (status.equals("OUT_OF_REACH")) result = ObmeniaApplication.getAppContext().getString(R.string.st_out_of_reach);
        return result;
    }

    /**
     * Maps role codes of the form "<number>_<NAME>" to localized role names; a code not listed
     * here is returned as passed in. The comparisons are exact and case-sensitive, so "13_gold"
     * stays untranslated. getNormalValue repeats the same role table, which lets getValue resolve
     * roles too.
     */
    public static String getNormalRole(String role) {
        String result = role;
        if (role.equals("9_NEW_APPLICANT")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.st_new_applicant);
        }
        if (role.equals("10_UNQUALIFIED")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.st_unqualified);
        }
        if (role.equals("11_NEW_PROMOTER")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.st_new_promoter);
        }
        if (role.equals("12_SILVER")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.st_silver);
        }
        if (role.equals("13_GOLD")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.st_gold);
        }
        if (role.equals("14_HERO")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.st_hero);
        }
        if (role.equals("15_SUPERVISOR")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.st_supervisor);
        }
        if (role.equals("16_BLACK_LIST")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.st_black_list);
        }


        // Second block of role codes, numbered from 1; these are checked after the block above,
        // but no code can match both groups, so the order of the blocks does not change the
        // result.
        if (role.equals("1_ADMIN")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.st_admin);
        }
        if (role.equals("2_PM")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.st_pm);
        }
        if (role.equals("3_COORDINATOR")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.st_coordinator);
        }
        if (role.equals("4_MEMBER")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.st_member);
        }
        if (role.equals("5_CUSTOMER")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.st_customer);
        }
        if (role.equals("6_PROMOTER")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.st_promoter);
        }
        return result;
    }

    public static boolean isPromoter() {
        return false;
    }

    /**
     * Looks up a display string for a key whose letter case may not match the resource tables,
     * trying the key as given, then upper-cased, then lower-cased, and falling back to the raw
     * key. "Unchanged" is detected by comparing getNormalValue's output with its input, because
     * getNormalValue returns its argument when nothing matches. Example: "Gender" finds no match,
     * "GENDER" finds none either, "gender" matches mf_gender and that label is returned.
     */
    public static String getValue(String val) {
        String result;
        result = getNormalValue(val);
        // Only retried when the first lookup returned its input unchanged; a hit on the first try
        // yields a translated string that normally differs from val, so this and the next check
        // are skipped.
        if (result.equals(val)) result = getNormalValue(val.toUpperCase());
        // Reached with the upper-case form as result when the upper-case lookup also missed.
        // Example: "12_silver" misses as given, but "12_SILVER" hits the role table, which
        // compares val directly, and returns the st_silver label, so this check fails and that
        // label is kept.
        if (result.equals(val.toUpperCase())) result = getNormalValue(val.toLowerCase());
        // True when every case variant missed, and also when a translated label happens to equal
        // the lower-cased key, in which case the raw key is returned instead.
        if (result.equals(val.toLowerCase())) {
            // Keys containing an underscore run the three lookups again in the same order and then
            // fall back to val; keys without one fall back to val at once. Either way the result
            // for an unmatched key is the key exactly as the caller supplied it.
            if (val.contains("_")) {
                result = getNormalValue(val);
                if (result.equals(val)) result = getNormalValue(val.toUpperCase());
                if (result.equals(val.toUpperCase())) result = getNormalValue(val.toLowerCase());
                if (result.equals(val.toLowerCase())) result = val;
            } else {
                result = val;
            }
        }
        return result;
    }

    /**
     * Translates one snake_case key, option value or role code into its localized label, returning
     * the input unchanged when nothing matches; getValue depends on that identity to decide
     * whether to retry with another letter case. Matching is exact and case-sensitive. A null val
     * throws NullPointerException at the first comparison because result starts as val.
     */
    public static String getNormalValue(String val) {
        String result = val;

        // The checks from here until the role table compare result, not val, so once a key has
        // matched, the later checks in this run see the translated label instead of the original
        // key.
        if (result.equals("has_car")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_has_car);
        }
        if (result.equals("social_media_used")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_social_media_used);
        }
        if (result.equals("mobile_type")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_mobile_type);
        }
        if (result.equals("nationality")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_nationality);
        }
        if (result.equals("is_active")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_is_active);
        }
        if (result.equals("age")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_age);
        }
        if (result.equals("gender")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_gender);
        }
        if (result.equals("experience")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_experience);
        }
        if (result.equals("language")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_language);
        }


        if (result.equals("type")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_type);
        }
        if (result.equals("country")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_country);
        }
        if (result.equals("city")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_city);
        }
        if (result.equals("organization_type")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_organization_type);
        }
        if (result.equals("ownership")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_ownership);
        }
        if (result.equals("industry")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_industry);
        }
        if (result.equals("account_type")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_account_type);
        }
        if (result.equals("role")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_role);
        }

        if (result.equals("private")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_private);
        }
        if (result.equals("public")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_public);
        }
        if (result.equals("subsidary")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_subsidary);
        }
        if (result.equals("annual_01")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_annual_01);
        }
        if (result.equals("annual_02")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_annual_02);
        }
        if (result.equals("annual_03")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_annual_03);
        }
        if (result.equals("annual_04")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_annual_04);
        }
        if (result.equals("annual_05")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_annual_05);
        }
        if (result.equals("annual_06")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_annual_06);
        }
        if (result.equals("annual_07")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_annual_07);
        }
        if (result.equals("annual_08")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_annual_08);
        }
        if (result.equals("annual_09")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_annual_09);
        }
        if (result.equals("annual_10")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_annual_10);
        }
        if (result.equals("annual_11")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_annual_11);
        }
        if (result.equals("annual_12")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_annual_12);
        }
        if (result.equals("annual_13")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_annual_13);
        }
        if (result.equals("annual_14")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_annual_14);
        }
        if (result.equals("assignee_select_error")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_assignee_select_error);
        }
        if (result.equals("activities")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_activities);
        }


        if (result.equals("activity")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_activity);
        }
        if (result.equals("checked_in")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_checked_in);
        }
        if (result.equals("checked_in_late")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_checked_in_late);
        }
        if (result.equals("checked_in_wrong_location")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_checked_in_wrong_location);
        }
        if (result.equals("checked_out")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_checked_out);
        }
        if (result.equals("checked_out_early")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_checked_out_early);
        }
        if (result.equals("checked_out_wrong_location")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_checked_out_wrong_location);
        }
        if (result.equals("ok")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_ok);
        }
        if (result.equals("wrong_location")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_wrong_location);
        }
        if (result.equals("out_of_reach")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_out_of_reach);
        }


        if (result.equals("list")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_list);
        }
        if (result.equals("map")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_map);
        }
        if (result.equals("history")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_history);
        }
        if (result.equals("radius")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_radius);
        }
        if (result.equals("location_radius")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_location_radius);
        }
        if (result.equals("meters")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_meters);
        }


        if (result.equals("sender")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_sender);
        }
        if (result.equals("sent")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_sent);
        }
        if (result.equals("trash")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_trash);
        }
        if (result.equals("drafts")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_drafts);
        }
        if (result.equals("inbox")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_inbox);
        }
        if (result.equals("compose")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_compose);
        }
        if (result.equals("compose_email")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_compose_email);
        }
        if (result.equals("no_items")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_no_items);
        }
        if (result.equals("message_type")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_message_type);
        }
        if (result.equals("push_notification")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_push_notification);
        }
        if (result.equals("project_name")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_project_name);
        }
        if (result.equals("project_manager")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_project_manager);
        }
        if (result.equals("active_projects")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_active_projects);
        }
        if (result.equals("has_car")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_has_car);
        }
        if (result.equals("is_active")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_is_active);
        }
        if (result.equals("date_joined")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_date_joined);
        }
        if (result.equals("all")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_all);
        }
        if (result.equals("age")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_age);
        }
        if (result.equals("promoter_age_18")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_promoter_age_18);
        }
        if (result.equals("promoter_age_18_24")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_promoter_age_18_24);
        }
        if (result.equals("promoter_age_25_28")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_promoter_age_25_28);
        }
        if (result.equals("promoter_age_29")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_promoter_age_29);
        }
        if (result.equals("unexpected_error_occurred")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_unexpected_error_occurred);
        }
        if (result.equals("recipients")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_recipients);
        }
        if (result.equals("assign_recipients")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_assign_recipients);
        }
        if (result.equals("company_name")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_company_name);
        }
        if (result.equals("contact_name")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_contact_name);
        }
        if (result.equals("billing_country")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_billing_country);
        }
        if (result.equals("mailing_country")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_mailing_country);
        }
        if (result.equals("add_promoter")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_add_promoter);
        }
        if (result.equals("add_customer")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_add_customer);
        }
        if (result.equals("select_recipient")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_select_recipient);
        }
        if (result.equals("body")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_body);
        }


        if (result.equals("banks")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_banks);
        }
        if (result.equals("charitable_organization")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_charitable_organization);
        }
        if (result.equals("commercial_company")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_commercial_company);
        }
        if (result.equals("cooperative")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_cooperative);
        }
        if (result.equals("corporation")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_corporation);
        }
        if (result.equals("development_banks")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_development_banks);
        }
        if (result.equals("digital_media")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_digital_media);
        }
        if (result.equals("for_profit_organization")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_for_profit_organization);
        }
        if (result.equals("foundation")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_foundation);
        }
        if (result.equals("government_agency")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_government_agency);
        }
        if (result.equals("individual")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_individual);
        }
        if (result.equals("institute")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_institute);
        }
        if (result.equals("intergovernmental_organization")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_intergovernmental_organization);
        }
        if (result.equals("non_government_organization")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_non_government_organization);
        }
        if (result.equals("non_profit_organization")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_non_profit_organization);
        }
        if (result.equals("professional_association")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_professional_association);
        }
        if (result.equals("professional_society")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_professional_society);
        }
        if (result.equals("public_housing_authority")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_public_housing_authority);
        }
        if (result.equals("research_program")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_research_program);
        }
        if (result.equals("small_business")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_small_business);
        }
        if (result.equals("society")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_society);
        }
        if (result.equals("software_company")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_software_company);
        }
        if (result.equals("state_department")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_state_department);
        }
        if (result.equals("trade_association")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_trade_association);
        }
        if (result.equals("other")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_other);
        }


        if (result.equals("automotive")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_automotive);
        }
        if (result.equals("banking_finance_insurance")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_banking_finance_insurance);
        }
        if (result.equals("chemical")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_chemical);
        }
        if (result.equals("construction")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_construction);
        }
        if (result.equals("consulting_training")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_consulting_training);
        }
        if (result.equals("hospitality")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_hospitality);
        }
        if (result.equals("it_computer_science")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_it_computer_science);
        }
        if (result.equals("law_economics_accounting")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_law_economics_accounting);
        }
        if (result.equals("manufacturing")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_manufacturing);
        }
        if (result.equals("metalworking")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_metalworking);
        }
        if (result.equals("military")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_military);
        }
        if (result.equals("mining")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_mining);
        }
        if (result.equals("petroleum_products")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_petroleum_products);
        }
        if (result.equals("public_sector")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_public_sector);
        }
        if (result.equals("pulp_paper")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_pulp_paper);
        }
        if (result.equals("retail")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_retail);
        }
        if (result.equals("shipping")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_shipping);
        }
        if (result.equals("timber_wood")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_timber_wood);
        }
        if (result.equals("tourism")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_tourism);
        }
        if (result.equals("transport_distribution")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_transport_distribution);
        }

        if (result.equals("non_government_organization")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_non_government_organization);
        }
        if (result.equals("investing")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_investing);
        }
        if (result.equals("cw_other")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_cw_other);
        }
        if (result.equals("food")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_food);
        }
        if (result.equals("advertising_pr_media")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_advertising_pr_media);
        }
        if (result.equals("agriculture")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_agriculture);
        }
        if (result.equals("cosmetics")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_cosmetics);
        }
        if (result.equals("education_research")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_education_research);
        }
        if (result.equals("entertainment")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_entertainment);
        }
        if (result.equals("health_medical_care")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_health_medical_care);
        }
        if (result.equals("horticulture")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_horticulture);
        }
        if (result.equals("wholesaler")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_wholesaler);
        }


        if (result.equals("analyst")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_analyst);
        }
        if (result.equals("competitor")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_competitor);
        }
        if (result.equals("customer")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_customer);
        }
        if (result.equals("distributor")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_distributor);
        }
        if (result.equals("integrator")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_integrator);
        }
        if (result.equals("press")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_press);
        }
        if (result.equals("prospect")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_prospect);
        }
        if (result.equals("reseller")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_reseller);
        }
        if (result.equals("supplier")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_supplier);
        }
        if (result.equals("vendor")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_vendor);
        }
        if (result.equals("crm_partner")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_crm_partner);
        }
        if (result.equals("consignor")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_consignor);
        }

        if (result.equals("successfully_saved")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_successfully_saved);
        }
        if (result.equals("application_saved")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_application_saved);
        }
        if (result.equals("go_back")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_go_back);
        }
        if (result.equals("report_template")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_report_template);
        }
        if (result.equals("report")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_report);
        }

        if (result.equals("are_you_sure")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_are_you_sure);
        }
        if (result.equals("max_length")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_max_length);
        }
        if (result.equals("min_length")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_min_length);
        }
        if (result.equals("required")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_required);
        }
        if (result.equals("invalid")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_invalid);
        }
        if (result.equals("invalid_choice")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_invalid_choice);
        }
        if (result.equals("blank")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_blank);
        }
        // Matches the four-letter text "null" coming from the server, not a null reference.
        if (result.equals("null")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_null);
        }
        if (result.equals("max_digits")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_max_digits);
        }
        if (result.equals("max_decimal_places")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_max_decimal_places);
        }
        if (result.equals("max_whole_digits")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_max_whole_digits);
        }
        if (result.equals("max_string_length")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_max_string_length);
        }

        if (result.equals("date")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_date);
        }
        if (result.equals("datetime")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_datetime);
        }
        if (result.equals("not_a_list")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_not_a_list);
        }
        if (result.equals("no_name")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_no_name);
        }
        if (result.equals("empty")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_empty);
        }
        if (result.equals("invalid_image")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_invalid_image);
        }
        if (result.equals("not_found")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_not_found);
        }
        if (result.equals("project_not_started_or_already_finished")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_project_not_started_or_already_finished);
        }

        // The digit strings "0" and "1" get their own labels, so boolean-like facet values sent as
        // 0 or 1 display as words.
        if (result.equals("0")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_0);
        }
        if (result.equals("1")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_1);
        }

        // Single-letter codes "m" and "f" are translated here; getValue lower-cases its input on
        // the third try, so "M" and "F" also reach these branches.
        if (result.equals("m")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_m);
        }
        if (result.equals("f")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.mf_f);
        }

        // The role table below compares val rather than result, so a role code is translated even
        // though the checks above have already run, and it overrides anything assigned above
        // because it is the last assignment.
        if (val.equals("9_NEW_APPLICANT")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.st_new_applicant);
        }
        if (val.equals("10_UNQUALIFIED")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.st_unqualified);
        }
        if (val.equals("11_NEW_PROMOTER")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.st_new_promoter);
        }
        if (val.equals("12_SILVER")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.st_silver);
        }
        if (val.equals("13_GOLD")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.st_gold);
        }
        if (val.equals("14_HERO")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.st_hero);
        }
        if (val.equals("15_SUPERVISOR")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.st_supervisor);
        }
        if (val.equals("16_BLACK_LIST")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.st_black_list);
        }


        if (val.equals("1_ADMIN")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.st_admin);
        }
        if (val.equals("2_PM")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.st_pm);
        }
        if (val.equals("3_COORDINATOR")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.st_coordinator);
        }
        if (val.equals("4_MEMBER")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.st_member);
        }
        if (val.equals("5_CUSTOMER")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.st_customer);
        }
        if (val.equals("6_PROMOTER")) {
            result = ObmeniaApplication.getAppContext().getString(R.string.st_promoter);
        }

        return result;
    }

    /**
     * Builds "&assignee=" followed by the assignee id of each check-in joined with "^^". Example:
     * check-ins whose assignees have ids 3 and 7 give "&assignee=3^^7". An empty list still yields
     * "&assignee=" with no value, and every check-in must have a non-null assignee or
     * getAssignee().getId() throws.
     */
    public static String createAssigneeParam(List<CheckIn> assignee) {
        String result = "&" + ASSIGNEE;
        for (int i = 0; i < assignee.size(); i++) {
            // The last element is written without a trailing separator, so the fragment never ends
            // in "^^".
            if (i == assignee.size() - 1) {
                result += assignee.get(i).getAssignee().getId();
            } else {
                result += assignee.get(i).getAssignee().getId() + "^^";
            }
        }
        return result;
    }

    /**
     * Builds a compose-filter fragment from the ids of items, choosing the key by item_type: 1 is
     * project, 2 city, 3 channel, 4 location. Example: item_type 2 with ids 5 and 9 gives
     * "&city=5^^9". An empty list, or a type outside 1 to 4, returns "".
     */
    public static String createComposeItemsParam(List<BaseItem> items, int item_type) {
        String result = "";
        // An empty list skips the switch entirely, so no key is emitted without values.
        if (items.size() != 0) {
            switch (item_type) {
                case 1:
                    result = "&" + PROJECT;
                    break;
                case 2:
                    result = "&" + CITY;
                    break;
                case 3:
                    result = "&" + CHANNEL;
                    break;
                case 4:
                    result = "&" + LOCATION;
                    break;
            }
            // Guards against an item_type the switch does not handle, for which result is still
            // ""; without it the ids would be appended with no key in front.
            if (!TextUtils.isEmpty(result)) {
                for (int i = 0; i < items.size(); i++) {
                    if (i == items.size() - 1) {
                        result += items.get(i).getId();
                    } else {
                        result += items.get(i).getId() + "^^";
                    }
                }
            }
        }
        return result;
    }

    /**
     * Joins user ids with commas, unlike the "^^" separator the other builders use; ids 4, 8 and
     * 15 give "4,8,15". The result carries no key and no leading "&", so the caller supplies both.
     */
    public static String getUserIds(ArrayList<User> users) {
        String result = "";
        // An empty list returns "", the same value result already holds.
        if (users.size() == 0) {
            result = "";
        } else {
            for (int i = 0; i < users.size(); i++) {
                if (i == users.size() - 1) {
                    result += String.valueOf(users.get(i).getId());
                } else {
                    result += String.valueOf(users.get(i).getId()) + ",";
                }
            }
        }
        return result;
    }

    /**
     * Collects the value ids of facets whose code is "location", joined with "^^", and ignores
     * facets of any other code. Example: [location 3, city 7, location 5] gives "3^^5". The result
     * has no key and no leading "&". Every facet must have a non-null facet code, since equals is
     * called on it.
     */
    public static String getParamForLocations(List<Facet> facets) {
        String result = "";

        for (int i = 0; i < facets.size(); i++) {
            if (i == facets.size() - 1) {
                // Only the final element omits the separator, but that element may not be a
                // location facet, so a "^^" left by an earlier location facet is trimmed below.
                if (facets.get(i).getFacet_code().equals("location")) result += facets.get(i).getValue_id();
            } else {
                if (facets.get(i).getFacet_code().equals("location"))
                    result += facets.get(i).getValue_id() + "^^";

            }
        }
        // Removes one dangling separator when the last location facet is followed only by facets
        // of other codes. Example: [location 3, city 7] builds "3^^" here and becomes "3".
        if (result.endsWith("^^")) {
            result = result.substring(0, result.length() - 2);
        }

        return result;
    }

    /**
     * Builds one "&code=v1^^v2" fragment per non-empty facet list, taking the key from the first
     * facet's code, so every facet in a list is expected to share one code. A value_id of -1
     * selects the facet's text value; any other id is written as a number. Example: a list of two
     * gender facets with id -1 and values "m" and "f" gives "&gender=m^^f".
     */
    public static String createFilterParams(HashMap<Integer, List<Facet>> params) {
        String result = "";
        // Iterates in HashMap order, so the order of the key groups in the output is not tied to
        // the Integer keys; the server side must accept parameters in any order.
        for (List<Facet> fac : params.values()) {
            // Empty lists contribute nothing, which also keeps fac.get(0) from being called on an
            // empty list.
            if (fac.size() > 0) {
                result += "&" + fac.get(0).getFacet_code() + "=";
                for (int i = 0; i < fac.size(); i++) {
                    if (i == fac.size() - 1) {
                        // The -1 id marks a facet identified by its text, so getValue is sent in
                        // place of a numeric id.
                        if (fac.get(i).getValue_id() == -1) {
                            result += fac.get(i).getValue();
                        } else {
                            result += String.valueOf(fac.get(i).getValue_id());
                        }
                    } else {
                        if (fac.get(i).getValue_id() == -1) {
                            result += fac.get(i).getValue() + "^^";
                        } else {
                            result += String.valueOf(fac.get(i).getValue_id()) + "^^";
                        }
                    }

                }
            }
        }
        return result;
    }

    /**
     * Same output as createFilterParams but for a map keyed by String; the map keys themselves are
     * never written, only each list's first facet code is. Example: a list holding a city facet
     * with value_id 12 gives "&city=12".
     */
    public static String createComposeFilterParams(HashMap<String, List<Facet>> params) {
        String result = "";
        for (List<Facet> fac : params.values()) {
            if (fac.size() > 0) {
                result += "&" + fac.get(0).getFacet_code() + "=";
                for (int i = 0; i < fac.size(); i++) {
                    if (i == fac.size() - 1) {
                        if (fac.get(i).getValue_id() == -1) {
                            result += fac.get(i).getValue();
                        } else {
                            result += String.valueOf(fac.get(i).getValue_id());
                        }
                    } else {
                        if (fac.get(i).getValue_id() == -1) {
                            result += fac.get(i).getValue() + "^^";
                        } else {
                            result += String.valueOf(fac.get(i).getValue_id()) + "^^";
                        }
                    }

                }
            }
        }
        return result;
    }

    /**
     * Builds the paging fragment "page=<n>&per_page=<count>" without a leading "&", so it belongs
     * at the start of a query. A page of 0 is treated as 1, so createListParams(0, 20) gives
     * "page=1&per_page=20"; negative pages and counts pass through unchanged.
     */
    public static String createListParams(int page, int CURRENT_LIST_COUNT) {
        if (page == 0) page = 1;
        return "page=" + page + "&per_page=" + CURRENT_LIST_COUNT;
    }

    /**
     * Returns "&search=" plus the query as given, or "" when the query is null or empty, so an
     * absent search adds nothing to the URL.
     */
    public static String createSearchParam(String query) {
        if (TextUtils.isEmpty(query)) {
            return "";
        } else {
            return "&" + SEARCH + query;
        }
    }

    /**
     * Appends the grouping key to "&sort_by=" as given; a null qr produces the text "null".
     */
    public static  String createGroupingParam(String qr){
        return "&"+GROUP+qr;
    }

    /**
     * Regroups a fetched check-in page when qr is "Project" (capital P) or "status", replacing its
     * items with a list of header rows each followed by its members and setting the total to that
     * list's length. The same PageIterator is modified in place and returned. Any other qr, or a
     * page with no items, leaves it as it was.
     */
    public static PageIterator<CheckIn> correctGrCheckIn(PageIterator<CheckIn> resultSet, String qr){
        if(resultSet.getItems().size()>0){
            List<CheckIn> cr=resultSet.getItems();
            if(qr.equals("Project")){
                cr=correctCheckByProject(cr);
                // The total is reset because header rows are inserted: three check-ins in two
                // projects become five rows, so the total becomes 5 rather than 3.
                resultSet.setTotal(cr.size());
                resultSet.setItems(cr);
            }
            else if(qr.equals("status")){
                cr=correctCheckByStatus(cr);
                resultSet.setTotal(cr.size());
                resultSet.setItems(cr);
            }
        }
        return resultSet;
    }

    /**
     * Project counterpart of correctGrCheckIn, grouping by "status" through correctByStatusProject
     * or by "manager" through correctByPMProject, with the total again set to the item count
     * including headers. Any other qr leaves items and total untouched, and the PageIterator is
     * modified in place and returned.
     */
    public static PageIterator<Project> correctGrProjectList(PageIterator<Project> resultSet, String qr){
        if(resultSet.getItems().size()>0){
            List<Project> pr=resultSet.getItems();
            if(qr.equals("status")){
                pr=correctByStatusProject(pr);
                resultSet.setTotal(pr.size());
                resultSet.setItems(pr);
            }
            else if(qr.equals("manager")){
                pr=correctByPMProject(pr);
                resultSet.setTotal(pr.size());
                resultSet.setItems(pr);
            }
            else if(qr.equals("customers")){

            }
        }
        return resultSet;
    }

    /**
     * Emits "&lat=<latitude>&lon=<longitude>" using Java's default double-to-string conversion, so
     * 24.5 becomes "24.5"; a null location throws NullPointerException.
     */
    public static String createLatLngParam(LatLng location){
        return "&"+LAT+String.valueOf(location.latitude)+"&"+LON+String.valueOf(location.longitude);
    }

    /**
     * Groups projects under one header per manager name, with the names in ascending TreeMap
     * string order, which is case-sensitive. The HashMap keeps the last project seen for each
     * name, and that project gives the header its id. Example: A (id 4, Sam), B (id 9, Ann), C (id
     * 12, Sam) yields header -9 "Ann", B, header -12 "Sam", A, C. Within a group the input order
     * is kept. Each project needs a manager with a non-null name, since names are compared with
     * equals.
     */
    public static List<Project> correctByPMProject(List<Project> prs){
        List<Project> modifiedList=new ArrayList<>();
        Project project=new Project();
        HashMap<String,Project> headers = new HashMap<String,Project>();
        for(Project pr:prs){
            headers.put(pr.getManager().getName(),pr);
        }
        // Copying into a TreeMap orders the groups by manager name; the HashMap alone has no
        // defined order.
        TreeMap<String ,Project> sortedHeads=new TreeMap<>(headers);
        for(Project pr:sortedHeads.values()){
            Project headItem=new Project();
            // The header id is the negated id of the group's representative project, so with
            // positive project ids the header rows carry negative ids and each group's header id
            // is distinct.
            headItem.setId((int)pr.getId()*(-1));
            // Title is the localized manager label, three spaces, then the manager name.
            headItem.setHeader_title(ObmeniaApplication.getAppContext().getString(R.string.h_pm)+"   "+pr.getManager().getName());
            modifiedList.add(headItem);
            // Scans the whole input for each group, so the cost grows with the number of projects
            // times the number of managers; each project appears exactly once, under its own
            // manager's header.
            for(Project cr:prs){
                if(cr.getManager().getName().equals(pr.getManager().getName())){
                    modifiedList.add(cr);
                }
            }
        }
        return modifiedList;
    }

    /**
     * Same grouping as correctByPMProject but keyed on the raw status code. Groups are sorted by
     * that code, not by its translated label, while header titles show the label from
     * getNormalStatus. Each project's status must be non-null, because it is used with equals.
     */
    public static List<Project> correctByStatusProject(List<Project> prs){
        List<Project> modifiedList=new ArrayList<>();
        Project project=new Project();
        HashMap<String,Project> headers = new HashMap<String,Project>();
        for(Project pr:prs){
            // Later projects with the same status replace earlier ones, so each header takes its
            // id from the last project with that status.
            headers.put(pr.getStatus(),pr);
        }
        TreeMap<String ,Project> sortedHeads=new TreeMap<>(headers);
        for(Project pr:sortedHeads.values()){
            Project headItem=new Project();
            headItem.setId((int)pr.getId()*(-1));
            headItem.setHeader_title(ObmeniaApplication.getAppContext().getString(R.string.h_status)+"   "+getNormalStatus(pr.getStatus()));
            modifiedList.add(headItem);
            for(Project cr:prs){
                if(cr.getStatus().equals(pr.getStatus())){
                    modifiedList.add(cr);
                }
            }
        }
        return modifiedList;
    }
    /**
     * Groups check-ins under a header per status code, ordered by the raw code and titled with its
     * localized label. The header's id is the negated id of the last check-in with that status,
     * and the check-ins follow in input order. Example: statuses OK, ABSENT, OK give an ABSENT
     * header and its item, then an OK header with both OK items.
     */
    public static List<CheckIn> correctCheckByStatus(List<CheckIn> crs){
        List<CheckIn> modifiedList=new ArrayList<>();
        CheckIn project=new CheckIn();
        HashMap<String,CheckIn> headers = new HashMap<String,CheckIn>();
        for(CheckIn pr:crs){
            headers.put(pr.getStatus(),pr);
        }
        TreeMap<String ,CheckIn> sortedHeads=new TreeMap<>(headers);
        for(CheckIn pr:sortedHeads.values()){
            CheckIn headItem=new CheckIn();
            // Unlike the project variants there is no int cast, so the negation keeps the type
            // getId returns.
            headItem.setId(pr.getId()*(-1));
            headItem.setHeader_title(ObmeniaApplication.getAppContext().getString(R.string.h_status)+"   "+getNormalStatus(pr.getStatus()));
            modifiedList.add(headItem);
            for(CheckIn cr:crs){
                if(cr.getStatus().equals(pr.getStatus())){
                    modifiedList.add(cr);
                }
            }
        }
        return modifiedList;
    }
    /**
     * Groups check-ins by project name in ascending name order, each group headed by a row titled
     * with the project label and the name, and its check-ins follow in input order. Every check-in
     * needs a project with a non-null name, which serves as the TreeMap key and is compared with
     * equals. correctGrCheckIn calls this when qr is "Project".
     */
    public static List<CheckIn> correctCheckByProject(List<CheckIn> crs){
        List<CheckIn> modifiedList=new ArrayList<>();
        CheckIn project=new CheckIn();
        HashMap<String,CheckIn> headers = new HashMap<String,CheckIn>();
        for(CheckIn pr:crs){
            // Check-ins of different projects that share a name fall under one header, because
            // grouping goes by name, not by project id.
            headers.put(pr.getProject().getName(),pr);
        }
        TreeMap<String ,CheckIn> sortedHeads=new TreeMap<>(headers);
        for(CheckIn pr:sortedHeads.values()){
            CheckIn headItem=new CheckIn();
            headItem.setId(pr.getId()*(-1));
            headItem.setHeader_title(ObmeniaApplication.getAppContext().getString(R.string.h_project)+"   "+pr.getProject().getName());
            modifiedList.add(headItem);
            for(CheckIn cr:crs){
                if(cr.getProject().getName().equals(pr.getProject().getName())){
                    modifiedList.add(cr);
                }
            }
        }
        return modifiedList;
    }

    /**
     * Returns the default display's width in pixels, choosing the API by platform level: getSize
     * into a Point from API 13 (HONEYCOMB_MR2) on, Display.getWidth below that.
     */
    public static int getDisplayWidth(Context context) {
        int width;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            getDisplay(context).getSize(size);
            width = size.x;
        } else {
            width = getDisplay(context).getWidth();  // deprecated
        }
        return width;
    }

    /**
     * Fetches the default display of the WindowManager obtained from context's WINDOW_SERVICE;
     * getDisplayWidth calls it on both of its branches.
     */
    @SuppressWarnings("deprecation")
    public static Display getDisplay(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }

}
