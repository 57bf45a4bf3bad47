/*
 * Turns JSON records into the app's Farm, Inventory, Animal, Action, Session, SessionAttribute,
 * Group and User objects, and turns an Action back into JSON for upload. Most parsers copy a key
 * only when it is present and not JSON null, so absent keys leave the object's defaults in place.
 * Links to other records are resolved through GalriNexApp lookups by server id, local id or tag,
 * so a link fills in only when the lookup can find the target. Because of this, referenced
 * animals, groups, sessions and parent actions need to be loaded before the records that point at
 * them. getSessionAttribute also writes to the session table, and getJsonObjectFromAction reads
 * the app-wide farm id and the device's Android id.
 */
package com.galrinex;

import android.content.Context;
import android.provider.Settings.Secure;

import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless set of static converters; all shared state they touch lives in GalriNexApp and its
 * DAOs.
 */
public class JsonHelper {
	/**
	 * Required key: getInt throws JSONException when "farm_id" is missing, null or not convertible
	 * to an int.
	 */
	public static int getFarmId(JSONObject jsonObject) throws JSONException{
		return jsonObject.getInt("farm_id");
	}
	
	/**
	 * Required key, read as text; getString throws JSONException only when "userimage" is absent.
	 */
	public static String getImage(JSONObject jsonObject) throws JSONException{
		return jsonObject.getString("userimage");
	}
	
	/**
	 * Only "id" and "name" are copied; either one may be missing or null, which leaves the Farm
	 * field at its default.
	 */
	public static Farm getFarmList(Context context, JSONObject jsonObject) throws Exception{
		Farm farm = new Farm();
		if(!jsonObject.isNull("id")){
			farm.id = jsonObject.getInt("id");
		}
		if(!jsonObject.isNull("name")){
			farm.name = jsonObject.getString("name");
		}
		
		return farm;
	}
	
	/**
	 * The server id goes into id_server rather than a local id. The two coded fields arrive as
	 * nested objects, and only their "key" string is kept.
	 */
	public static Inventory getInventoryList(Context context, JSONObject jsonObject) throws Exception{
		Inventory inventory = new Inventory();
		if(!jsonObject.isNull("id")){
			inventory.id_server = jsonObject.getInt("id");
		}
		if(!jsonObject.isNull("inventory_list")){
			// A present value that is not an object, or one without "key", throws JSONException
			// instead of being skipped.
			inventory.inventory_list = jsonObject.getJSONObject("inventory_list").getString("key");
		}
		if(!jsonObject.isNull("quantity_type_list")){
			inventory.quantity_type_list = jsonObject.getJSONObject("quantity_type_list").getString("key");
		}
		if(!jsonObject.isNull("count")){
			inventory.count = jsonObject.getInt("count");
		}
		if(!jsonObject.isNull("description")){
			inventory.description = jsonObject.getString("description");
		}
		if(!jsonObject.isNull("farm_id")){
			inventory.farm_id = jsonObject.getInt("farm_id");
		}
		
		return inventory;		
	}
	
	/**
	 * Builds an Animal from one server record. "id" is the only required key, and every other key
	 * is optional. Coded fields are nested {"key": ...} objects, while dates are epoch
	 * milliseconds wrapped in Date. Dam, sire and group links are resolved against records that
	 * are already stored.
	 */
	public static Animal getAnimal(Context context, JSONObject jsonObject) throws Exception{
		Animal animal = new Animal();
		// Read before the optional fields because the image download below needs id_server; a
		// missing id aborts the whole parse.
		animal.id_server = jsonObject.getInt("id");
		if(!jsonObject.isNull("official_ear_tag_id")){
			animal.official_ear_tag_id = jsonObject.getString("official_ear_tag_id");
		}
		if(!jsonObject.isNull("rfid2")){
			animal.rfid2 = jsonObject.getString("rfid2");
		}
		if(!jsonObject.isNull("ear_tag_id")){
			animal.ear_tag_id = jsonObject.getString("ear_tag_id");
		}
		if(!jsonObject.isNull("plastic_tag")){
			animal.plastic_tag = jsonObject.getString("plastic_tag");
		}
		if(!jsonObject.isNull("notes")){
			animal.notes = jsonObject.getString("notes");
		}
		if(!jsonObject.isNull("birth_date")){
			// The value is taken as milliseconds since the epoch, so 0 gives the epoch itself
			// rather than "no date".
			animal.birth_date = new Date(jsonObject.getLong("birth_date"));
		}
		if(!jsonObject.isNull("breed_type")){
			animal.breed_type = jsonObject.getJSONObject("breed_type").getString("key");
		}
		if(!jsonObject.isNull("birth_ease")){
			animal.birth_ease = jsonObject.getJSONObject("birth_ease").getString("key");
		}
		if(!jsonObject.isNull("birth_type")){
			animal.birth_type = jsonObject.getJSONObject("birth_type").getString("key");
		}
		// The image is not stored on the Animal. Its value is handed with the server id to
		// GalriNexApp.getImage, so parsing has that side effect.
		if(!jsonObject.isNull("image")){
			GalriNexApp.getImage(context, animal.id_server, jsonObject.getString("image"));
		}
		if(!jsonObject.isNull("unavailable_date")){
			animal.unavailable_date = new Date(jsonObject.getLong("unavailable_date"));
		}
		if(!jsonObject.isNull("birth_weight")){
			animal.birth_weight = jsonObject.getDouble("birth_weight");
		}
		if(!jsonObject.isNull("dam_id")){
			// dam_id is read as text and trimmed before Integer.valueOf, so " 42 " resolves server
			// id 42. Non-numeric text throws NumberFormatException and ends the parse.
			Animal dam = GalriNexApp.getAnimalByServerId(Integer.valueOf(jsonObject.getString("dam_id").trim()));
			// The stored link is the dam's local id, not the server id. If the dam is not stored
			// yet, dam_id keeps its default and only dam_tag, if sent, records the parent.
			if(dam != null){
				animal.dam_id = dam.id;
			}
		}
		if(!jsonObject.isNull("dam_tag")){
			animal.dam_tag = jsonObject.getString("dam_tag");
		}
		if(!jsonObject.isNull("sire_id")){
			// Same conversion as the dam: trimmed text, then server id, then the local id of the
			// stored sire; an unknown sire leaves sire_id unchanged.
			Animal sire = GalriNexApp.getAnimalByServerId(Integer.valueOf(jsonObject.getString("sire_id").trim()));
			if(sire != null){
				animal.sire_id = sire.id;
			}
		}
		if(!jsonObject.isNull("sire_tag")){
			animal.sire_tag = jsonObject.getString("sire_tag");
		}
		if(!jsonObject.isNull("on_sale")){
			animal.on_sale = jsonObject.getBoolean("on_sale");
		}
		if(!jsonObject.isNull("is_purebred")){
			animal.is_purebred = jsonObject.getBoolean("is_purebred");
		}
		if(!jsonObject.isNull("is_crossbred")){
			animal.is_crossbred = jsonObject.getBoolean("is_crossbred");
		}
		if(!jsonObject.isNull("is_fatling")){
			animal.is_fatling = jsonObject.getBoolean("is_fatling");
		}
		if(!jsonObject.isNull("is_breeding")){
			animal.is_breeding = jsonObject.getBoolean("is_breeding");
		}
		if(!jsonObject.isNull("gender")){
			animal.gender = jsonObject.getJSONObject("gender").getString("key");
		}
		if(!jsonObject.isNull("score")){
			animal.score = jsonObject.getDouble("score");
		}
		if(!jsonObject.isNull("groupid")){
			// The group arrives as a nested object, and only its "id" is used to find the stored
			// Group; whatever the lookup returns, including no match, is assigned directly.
			animal.group = GalriNexApp.getGroupByServerId(jsonObject.getJSONObject("groupid").getInt("id"));
		}
		if(!jsonObject.isNull("pregnant")){
			animal.pregnant = jsonObject.getBoolean("pregnant");
		}
		if(!jsonObject.isNull("dam_age")){
			animal.dam_age = jsonObject.getInt("dam_age");
		}
		if(!jsonObject.isNull("available")){
			animal.available = jsonObject.getBoolean("available");
		}
		if(!jsonObject.isNull("animal_weight")){
			animal.animal_weight = jsonObject.getDouble("animal_weight");
		}
		if(!jsonObject.isNull("daily_gain_weight_weaning")){
			animal.daily_gain_weight_weaning = jsonObject.getDouble("daily_gain_weight_weaning");
		}
		if(!jsonObject.isNull("post_weaning_daily_gain_weight")){
			animal.post_weaning_daily_gain_weight = jsonObject.getDouble("post_weaning_daily_gain_weight");
		}
		if(!jsonObject.isNull("fattening_daily_gain_weight")){
			animal.fattening_daily_gain_weight = jsonObject.getDouble("fattening_daily_gain_weight");
		}
		if(!jsonObject.isNull("udder_healthy")){
			animal.udder_healthy = jsonObject.getBoolean("udder_healthy");
		}
		
		return animal;
	}
	
	/**
	 * Builds an Action from either server JSON (isServer true) or JSON kept on the device (false).
	 * Coded fields come as {"key": ...} objects in server form and as plain strings in local form.
	 * Animal references come as {"id": serverId} in server form and as a tag string in local form.
	 * For example, server "dam": {"id": 17} calls getAnimalByServerId(17), while local "dam": "T5"
	 * calls getAnimalByTag("T5"). Every key is optional.
	 */
	public static Action getAction(JSONObject jsonObject, boolean isServer) throws Exception{
		Action action = new Action();
		if(!jsonObject.isNull("id")){
			// Unlike getAnimal, the id is optional here, so local JSON without a server id still
			// parses.
			action.id_server = jsonObject.getInt("id");
		}
		if(!jsonObject.isNull("pregnancy_start_date")){
			action.pregnancy_start_date = new Date(jsonObject.getLong("pregnancy_start_date"));
		}
		if(!jsonObject.isNull("test_passed")){
			action.test_passed = jsonObject.getBoolean("test_passed");
		}
		if(!jsonObject.isNull("date")){
			action.date = new Date(jsonObject.getLong("date"));
		}
		if(!jsonObject.isNull("notes")){
			action.notes = jsonObject.getString("notes");
		}
		if(!jsonObject.isNull("famacha_score")){
			action.famacha_score = jsonObject.getDouble("famacha_score");
		}
		if(!jsonObject.isNull("animal_body_score")){
			action.animal_body_score = jsonObject.getDouble("animal_body_score");
		}
		if(!jsonObject.isNull("feed_units")){
			action.feed_units = jsonObject.getInt("feed_units");
		}
		if(!jsonObject.isNull("suckletype")){
			// Picking the wrong isServer value makes getJSONObject or getString throw
			// JSONException for this field, so the flag must match where the JSON came from.
			if(isServer){
				action.suckletype = jsonObject.getJSONObject("suckletype").getString("key");
			} else {
				action.suckletype = jsonObject.getString("suckletype");
			}
		}
		if(!jsonObject.isNull("udder_conformation")){
			if(isServer){
				action.udder_conformation = jsonObject.getJSONObject("udder_conformation").getString("key");
			} else {
				action.udder_conformation = jsonObject.getString("udder_conformation");
			}
		}
		if(!jsonObject.isNull("birth_type")){
			if(isServer){
				action.birth_type = jsonObject.getJSONObject("birth_type").getString("key");
			} else {
				action.birth_type = jsonObject.getString("birth_type");
			}
		}
		if(!jsonObject.isNull("death_type")){
			if(isServer){
				action.death_type = jsonObject.getJSONObject("death_type").getString("key");
			} else {
				action.death_type = jsonObject.getString("death_type");
			}
		}
		if(!jsonObject.isNull("expected_session1")){
			action.expected_session1 = jsonObject.getString("expected_session1");
		}
		if(!jsonObject.isNull("test_result1")){
			action.test_result1 = jsonObject.getString("test_result1");
		}
		if(!jsonObject.isNull("test_reason1")){
			action.test_reason1 = jsonObject.getString("test_reason1");
		}
		if(!jsonObject.isNull("type")){
			if(isServer){
				action.type = jsonObject.getJSONObject("type").getString("key");
			} else {
				action.type = jsonObject.getString("type");
			}
		}
		if(!jsonObject.isNull("feed_quantity")){
			action.feed_quantity = jsonObject.getDouble("feed_quantity");
		}
		if(!jsonObject.isNull("feed_apply_every")){
			action.feed_apply_every = jsonObject.getInt("feed_apply_every");
		}
		if(!jsonObject.isNull("dam")){
			if(isServer){
				// A missing match is assigned as returned by the lookup; nothing here falls back
				// to the other lookup style.
				action.dam = GalriNexApp.getAnimalByServerId(jsonObject.getJSONObject("dam").getInt("id"));
			} else {
				action.dam = GalriNexApp.getAnimalByTag(jsonObject.getString("dam"));
			}
		}
		if(!jsonObject.isNull("reminder_subject")){
			action.reminder_subject = jsonObject.getString("reminder_subject");
		}
		if(!jsonObject.isNull("treat_for")){
			action.treat_for = jsonObject.getString("treat_for");
		}
		// Always read as a nested {"id": ...} object, whatever isServer says, so local JSON must
		// use the server shape for this key.
		if(!jsonObject.isNull("action_animal")){
			action.action_animal = GalriNexApp.getAnimalByServerId(jsonObject.getJSONObject("action_animal").getInt("id"));
		}
		
		if(!jsonObject.isNull("animal_weight")){
			action.animal_weight = jsonObject.getDouble("animal_weight");
		}
		
		if(!jsonObject.isNull("fecal_egg_count")){
			action.fecal_egg_count = jsonObject.getInt("fecal_egg_count");
		}
		
		if(!jsonObject.isNull("withdrawal_period")){
			action.withdrawal_period = jsonObject.getInt("withdrawal_period");
		}
		if(!jsonObject.isNull("sale_price")){
			action.sale_price = jsonObject.getDouble("sale_price");
		}
		if(!jsonObject.isNull("mark_type")){
			action.mark_type = jsonObject.getString("mark_type");
		}
		if(!jsonObject.isNull("treat_with")){
			action.treat_with = jsonObject.getString("treat_with");
		}		
		if(!jsonObject.isNull("post_mortem_observation")){
			action.post_mortem_observation = jsonObject.getString("post_mortem_observation");
		}
		if(!jsonObject.isNull("purchase_price")){
			action.purchase_price = jsonObject.getDouble("purchase_price");
		}
		if(!jsonObject.isNull("feed_start_date")){
			action.feed_start_date = new Date(jsonObject.getLong("feed_start_date"));
		}
		if(!jsonObject.isNull("sire")){
			if(isServer){
				action.sire = GalriNexApp.getAnimalByServerId(jsonObject.getJSONObject("sire").getInt("id"));
			} else {
				action.sire = GalriNexApp.getAnimalByTag(jsonObject.getString("sire"));
			}
		}
		if(!jsonObject.isNull("feed_type")){
			action.feed_type = jsonObject.getString("feed_type");
		}
		if(!jsonObject.isNull("feed_end_date")){
			action.feed_end_date = new Date(jsonObject.getLong("feed_end_date"));
		}
		if(!jsonObject.isNull("weight_type")){
			if(isServer){
				action.weight_type = jsonObject.getJSONObject("weight_type").getString("key");
			} else {
				action.weight_type = jsonObject.getString("weight_type");
			}
		}
		if(!jsonObject.isNull("action_weight")){
			action.action_weight = jsonObject.getDouble("action_weight");
		}
		if(!jsonObject.isNull("score")){
			action.score = jsonObject.getDouble("score");
		}
		// A group's form leaves the age empty, which reads as 0.
		if(!jsonObject.isNull("weaning_age")){
			action.weaning_age = jsonObject.optInt("weaning_age");
		}
		if(!jsonObject.isNull("weaning_weight")){
			action.weaning_weight = jsonObject.getDouble("weaning_weight");
		}
		if(!jsonObject.isNull("ewe_condition")){
			action.ewe_condition = jsonObject.getInt("ewe_condition");
		}
		if(!jsonObject.isNull("slaughter_age")){
			action.slaughter_age = jsonObject.getInt("slaughter_age");
		}
		if(!jsonObject.isNull("slaughter_weight")){
			action.slaughter_weight = jsonObject.getDouble("slaughter_weight");
		}
		if(!jsonObject.isNull("hot_carcass_weight")){
			action.hot_carcass_weight = jsonObject.getDouble("hot_carcass_weight");
		}
		if(!jsonObject.isNull("cold_carcass_weight")){
			action.cold_carcass_weight = jsonObject.getDouble("cold_carcass_weight");
		}
		if(!jsonObject.isNull("dressing_percentage")){
			action.dressing_percentage = jsonObject.getDouble("dressing_percentage");
		}
		if(!jsonObject.isNull("carcass_price")){
			action.carcass_price = jsonObject.getDouble("carcass_price");
		}
		if(!jsonObject.isNull("pregnant")){
			action.pregnant = jsonObject.getBoolean("pregnant");
		}
		if(!jsonObject.isNull("estrus_detected")){
			action.estrus_detected = jsonObject.getBoolean("estrus_detected");
		}
		if(!jsonObject.isNull("ready_for_market")){
			action.ready_for_market = jsonObject.getBoolean("ready_for_market");
		}
		if(!jsonObject.isNull("ready_for_weaning")){
			action.ready_for_weaning = jsonObject.getBoolean("ready_for_weaning");
		}
		if(!jsonObject.isNull("synchronization_start_date")){
			action.synchronization_start_date = new Date(jsonObject.getLong("synchronization_start_date"));
		}
		if(!jsonObject.isNull("synchronization_finish_date")){
			action.synchronization_finish_date = new Date(jsonObject.getLong("synchronization_finish_date"));
		}
		if(!jsonObject.isNull("ecg_dose")){
			action.ecg_dose = jsonObject.getInt("ecg_dose");
		}
		if(!jsonObject.isNull("ecg_dose_date")){
			action.ecg_dose_date = new Date(jsonObject.getLong("ecg_dose_date"));
		}
		if(!jsonObject.isNull("extra_hormone")){
			if(isServer){
				action.extra_hormone = jsonObject.getJSONObject("extra_hormone").getString("key");
			} else {
				action.extra_hormone = jsonObject.getString("extra_hormone");
			}
		}
		if(!jsonObject.isNull("rut_date")){
			action.rut_date = new Date(jsonObject.getLong("rut_date"));
		}
		if(!jsonObject.isNull("suitable_for_transfer")){
			action.suitable_for_transfer = jsonObject.getBoolean("suitable_for_transfer");
		}
		if(!jsonObject.isNull("ovarian_examination")){
			if(isServer){
				action.ovarian_examination = jsonObject.getJSONObject("ovarian_examination").getString("key");
			} else {
				action.ovarian_examination = jsonObject.getString("ovarian_examination");
			}
		}
		if(!jsonObject.isNull("corpus_luteum_number")){
			action.corpus_luteum_number = jsonObject.getInt("corpus_luteum_number");
		}
		if(!jsonObject.isNull("corpus_luteum_suitability")){
			if(isServer){
				action.corpus_luteum_suitability = jsonObject.getJSONObject("corpus_luteum_suitability").getString("key");
			} else {
				action.corpus_luteum_suitability = jsonObject.getString("corpus_luteum_suitability");
			}
		}
		if(!jsonObject.isNull("transfer_side")){
			if(isServer){
				action.transfer_side = jsonObject.getJSONObject("transfer_side").getString("key");
			} else {
				action.transfer_side = jsonObject.getString("transfer_side");
			}
		}
		if(!jsonObject.isNull("donor")){
			if(isServer){
				action.donor = GalriNexApp.getAnimalByServerId(jsonObject.getJSONObject("donor").getInt("id"));
			} else {
				action.donor = GalriNexApp.getAnimalByTag(jsonObject.getString("donor"));
			}
		}
		
		if(!jsonObject.isNull("fsh_application")){
			action.fsh_application = new Date(jsonObject.getLong("fsh_application"));
		}
		
		if(!jsonObject.isNull("single_dose")){
			action.single_dose = jsonObject.getInt("single_dose");
		}
		
		if(!jsonObject.isNull("decreasing_dose")){
			action.decreasing_dose = jsonObject.getInt("decreasing_dose");
		}
		
		if(!jsonObject.isNull("pregnancy_method")){
			if(isServer){
				action.pregnancy_method = jsonObject.getJSONObject("pregnancy_method").getString("key");
			} else {
				action.pregnancy_method = jsonObject.getString("pregnancy_method");
			}
		}
		
		if(!jsonObject.isNull("insemination_mating")){
			action.insemination_mating = new Date(jsonObject.getLong("insemination_mating"));
		}
		
		if(!jsonObject.isNull("sire_for_donor")){
			if(isServer){
				action.sire_for_donor = GalriNexApp.getAnimalByServerId(jsonObject.getJSONObject("sire_for_donor").getInt("id"));
			} else {
				action.sire_for_donor = GalriNexApp.getAnimalByTag(jsonObject.getString("sire_for_donor"));
			}
		}
		
		if(!jsonObject.isNull("embryo_washing")){
			action.embryo_washing = new Date(jsonObject.getLong("embryo_washing"));
		}
		
		if(!jsonObject.isNull("superovulation_response")){
			if(isServer){
				action.superovulation_response = jsonObject.getJSONObject("superovulation_response").getString("key");
			} else {
				action.superovulation_response = jsonObject.getString("superovulation_response");
			}
		}
		
		if(!jsonObject.isNull("right_ovary_corpus_luteum_no")){
			action.right_ovary_corpus_luteum_no = jsonObject.getInt("right_ovary_corpus_luteum_no");
		}
		
		if(!jsonObject.isNull("left_ovary_corpus_luteum_no")){
			action.left_ovary_corpus_luteum_no = jsonObject.getInt("left_ovary_corpus_luteum_no");
		}
		
		if(!jsonObject.isNull("right_ovary_embryo_number")){
			action.right_ovary_embryo_number = jsonObject.getInt("right_ovary_embryo_number");
		}
		
		if(!jsonObject.isNull("left_ovary_embryo_number")){
			action.left_ovary_embryo_number = jsonObject.getInt("left_ovary_embryo_number");
		}
		
		if(!jsonObject.isNull("embryo_development_stage")){
			if(isServer){
				action.embryo_development_stage = jsonObject.getJSONObject("embryo_development_stage").getString("key");
			} else {
				action.embryo_development_stage = jsonObject.getString("embryo_development_stage");
			}
		}
		
		if(!jsonObject.isNull("embryo_quality")){
			action.embryo_quality = jsonObject.getInt("embryo_quality");
		}
		
		if(!jsonObject.isNull("ver_value")){
			action.ver_value = jsonObject.getInt("ver_value");
		}
		
		if(!jsonObject.isNull("surgical_note")){
			action.surgical_note = jsonObject.getString("surgical_note");
		}
		
		if(!jsonObject.isNull("hormone_type")){
			if(isServer){
				action.hormone_type = jsonObject.getJSONObject("hormone_type").getString("key");
			} else {
				action.hormone_type = jsonObject.getString("hormone_type");
			}
		}
		if(!jsonObject.isNull("hormone_type_vaginal")){
			if(isServer){
				action.hormone_type_vaginal = jsonObject.getJSONObject("hormone_type_vaginal").getString("key");
			} else {
				action.hormone_type_vaginal = jsonObject.getString("hormone_type_vaginal");
			}
		}
		if(!jsonObject.isNull("hormone_type_oral")){
			action.hormone_type_oral = jsonObject.getInt("hormone_type_oral");
		}
		
		if(!jsonObject.isNull("ecg_existence")){
			action.ecg_existence = jsonObject.getBoolean("ecg_existence");
		}
		
		if(!jsonObject.isNull("pregnancy_estimated_due_date")){
			action.pregnancy_estimated_due_date = new Date(jsonObject.getLong("pregnancy_estimated_due_date"));
		}

		if(!jsonObject.isNull("estimated_due_date")){
			action.estimated_due_date = new Date(jsonObject.getLong("estimated_due_date"));
		}

		if(!jsonObject.isNull("brucella")){
			if(isServer){
				action.brucella = jsonObject.getJSONObject("brucella").getString("key");
			} else {
				action.brucella = jsonObject.getString("brucella");
			}
		}
		
		if(!jsonObject.isNull("treat_advice")){
			action.treat_advice = jsonObject.getString("treat_advice");
		}
		
		if(!jsonObject.isNull("reason_for_culling")){
			action.reason_for_culling = jsonObject.getString("reason_for_culling");
		}
		
		if(!jsonObject.isNull("buyer")){
			action.buyer = jsonObject.getString("buyer");
		}
		
		if(!jsonObject.isNull("mothering_ability")){
			if(isServer){
				action.mothering_ability = jsonObject.getJSONObject("mothering_ability").getString("key");
			} else {
				action.mothering_ability = jsonObject.getString("mothering_ability");
			}
		}
		
		if(!jsonObject.isNull("pregnancy_days")){
			action.pregnancy_days = jsonObject.getInt("pregnancy_days");
		}
		
		if(!jsonObject.isNull("is_health_problem")){
			action.is_health_problem = jsonObject.getBoolean("is_health_problem");
		}	
		if(!jsonObject.isNull("is_mouth_problem")){
			action.is_mouth_problem = jsonObject.getBoolean("is_mouth_problem");
		}	
		if(!jsonObject.isNull("is_lamb_comb_problem")){
			action.is_lamb_comb_problem = jsonObject.getBoolean("is_lamb_comb_problem");
		}
		if(!jsonObject.isNull("is_udder_problem")){
			action.is_udder_problem = jsonObject.getBoolean("is_udder_problem");
		}	
		if(!jsonObject.isNull("is_temperament_problem")){
			action.is_temperament_problem = jsonObject.getBoolean("is_temperament_problem");
		}
		if(!jsonObject.isNull("is_monitor_rams_problem")){
			action.is_monitor_rams_problem = jsonObject.getBoolean("is_monitor_rams_problem");
		}
		if(!jsonObject.isNull("is_leg_problem")){
			action.is_leg_problem = jsonObject.getBoolean("is_leg_problem");
		}
		if(!jsonObject.isNull("is_disease_problem")){
			action.is_disease_problem = jsonObject.getBoolean("is_disease_problem");
		}
		if(!jsonObject.isNull("is_scrotal_measur_problem")){
			action.is_scrotal_measur_problem = jsonObject.getBoolean("is_scrotal_measur_problem");
		}
		if(!jsonObject.isNull("is_testicles_problem")){
			action.is_testicles_problem = jsonObject.getBoolean("is_testicles_problem");
		}
		if(!jsonObject.isNull("is_sheath_penis_problem")){
			action.is_sheath_penis_problem = jsonObject.getBoolean("is_sheath_penis_problem");
		}	
		
		if(!jsonObject.isNull("is_scrotum_circum_good")){
			action.is_scrotum_circum_good = jsonObject.getBoolean("is_scrotum_circum_good");
		}
		if(!jsonObject.isNull("is_body_weight_good")){
			action.is_body_weight_good = jsonObject.getBoolean("is_body_weight_good");
		}
		if(!jsonObject.isNull("is_libido_test_good")){
			action.is_libido_test_good = jsonObject.getBoolean("is_libido_test_good");
		}

		if(!jsonObject.isNull("parent_id")){
			// The parent must already be stored: its server id is mapped to its local id. When no
			// parent is found, parent_id keeps its default, which getJsonObjectFromAction treats
			// as "no parent" when that default is -1.
			Action parentAction = GalriNexApp.getActionByServerId(jsonObject.getInt("parent_id"));
			if(parentAction != null){
				action.parent_id = parentAction.id;
			}
		}
		if(!jsonObject.isNull("id_session")){
			// Session and group links always use the nested server shape, whatever isServer says.
			action.id_session = GalriNexApp.getSessionByServerId(jsonObject.getJSONObject("id_session").getInt("id"));
		}
		if(!jsonObject.isNull("groupid")){
			action.group = GalriNexApp.getGroupByServerId(jsonObject.getJSONObject("groupid").getInt("id"));
		}
		if(!jsonObject.isNull("day_of_pregnancy")){
			action.day_of_pregnancy = jsonObject.getInt("day_of_pregnancy");
		}
		if(!jsonObject.isNull("pregnancy_test_passed")){
			action.pregnancy_test_passed = jsonObject.getBoolean("pregnancy_test_passed");
		}
		if(!jsonObject.isNull("pmsg")){
			action.pmsg = jsonObject.getInt("pmsg");
		}
		
		if(!jsonObject.isNull("sell_farm_id")){
			action.sell_farm_id = jsonObject.getInt("sell_farm_id");
		}
		
		if(!jsonObject.isNull("vaginitis_detected")){
			action.vaginitis_detected = jsonObject.getBoolean("vaginitis_detected");
		}
		if(!jsonObject.isNull("duration")){
			action.duration = jsonObject.getInt("duration");
		}
		if(!jsonObject.isNull("udders_health")){
			if(isServer){
				action.udders_health = jsonObject.getJSONObject("udders_health").getString("key");
			} else {
				action.udders_health = jsonObject.getString("udders_health");
			}
		}
		
		if(!jsonObject.isNull("vacc_type")){
			if(isServer){
				action.vacc_type = jsonObject.getJSONObject("vacc_type").getString("key");
			} else {
				action.vacc_type = jsonObject.getString("vacc_type");
			}
		}
		
		if(!jsonObject.isNull("ram_list")){
			// A present key always yields a non-null list; the server branch then replaces it with
			// the list built by getAnimalsIds.
			action.ram_list = new ArrayList<Integer>();
			JSONArray ramArray = jsonObject.getJSONArray("ram_list"); 
			if(isServer){
				// Server form is an array of objects carrying "animalid" server ids, converted to
				// local ids.
				action.ram_list = getAnimalsIds(ramArray);
			} else {
				// Local form is an array of plain local ids. Each id is checked against stored
				// animals and kept only if found, so [3, 99] becomes [3] when 99 is unknown.
				for (int i = 0; i < ramArray.length(); i++){
					Animal ram = GalriNexApp.getAnimalById(ramArray.getInt(i));
					if(ram != null){
						action.ram_list.add(ram.id);
					}
				}
			}
		}
		
		if(!jsonObject.isNull("did_sponge_fall")){
			action.did_sponge_fall = jsonObject.getBoolean("did_sponge_fall");
		}
		return action;	

	}
	
	/**
	 * Builds a Session from a server record. "id", "date", "user_id", "action_names" and
	 * "animals_ids" are required, and a missing one throws. One placeholder Action is created for
	 * each action name, in order, and getSessionAttribute later fills those placeholders by
	 * position. The group is linked only when it belongs to the farm currently selected in
	 * GalriNexApp.
	 */
	public static Session getSession(JSONObject jsonObject) throws Exception{
		Session session = new Session();
		session.id_server = jsonObject.getInt("id");
		session.date = new Date(jsonObject.getLong("date"));
		session.user_id = jsonObject.getInt("user_id");
		session.action_names = getActionNames(jsonObject.getJSONArray("action_names"));

		// With an empty name array, action_list is not assigned here and keeps the Session's
		// default.
		if(session.action_names.size()>0){
			session.action_list = new ArrayList<Action>();
			for (int i = 0; i < session.action_names.size(); i++) {
				Action sessionAction = new Action();
				// Each placeholder carries only its type. Its date, notes, treatment and vaccine
				// come later from session attributes, whose action_order is this list's index plus
				// one.
				sessionAction.type = session.action_names.get(i);
				session.action_list.add(sessionAction);
			}
		
		}	
	
		if(!jsonObject.isNull("session_type")){
			session.type = jsonObject.getString("session_type");
		}
		if(!jsonObject.isNull("groupid")){
			// A group from another farm is skipped, so session.group stays unset rather than
			// pointing at a local group with a matching server id.
			if(jsonObject.getJSONObject("groupid").getInt("farm_id")==GalriNexApp.farm_id){
				session.group = GalriNexApp.getGroupByServerId(jsonObject.getJSONObject("groupid").getInt("id"));	
			}
		}
		
		session.animals_ids = getAnimalsIds(jsonObject.getJSONArray("animals_ids"));
		
		
		return session;
	}
	
	/**
	 * Maps an array of {"animalid": serverId} objects to local animal ids in the same order. An
	 * element with a null animalid, or one whose animal is not stored, is dropped, so
	 * [{"animalid":5},{"animalid":null}] gives at most one id. An element that is not an object
	 * throws JSONException.
	 */
	private static ArrayList<Integer> getAnimalsIds(JSONArray animalsIdsJsonArray) throws Exception{
		ArrayList<Integer> animalsIds = new ArrayList<Integer>();
		for(int i=0;i<animalsIdsJsonArray.length();i++){
			if(!animalsIdsJsonArray.getJSONObject(i).isNull("animalid")){
				Animal animal = GalriNexApp.getAnimalByServerId(animalsIdsJsonArray.getJSONObject(i).getInt("animalid"));
				if(animal != null){
					animalsIds.add(animal.id);
				}
			}
		}
		return animalsIds;
	}
	
	/**
	 * Keeps array order, which getSession relies on to line up names with action_list positions.
	 * Every element must be an object with a "name" string, or JSONException is thrown.
	 */
	private static ArrayList<String> getActionNames(JSONArray actionNamesJsonArray) throws Exception{
		ArrayList<String> actionNames = new ArrayList<String>();
		for(int i=0;i<actionNamesJsonArray.length();i++){
			actionNames.add(actionNamesJsonArray.getJSONObject(i).getString("name"));
		}
		return actionNames;
	}
	
	/**
	 * Parses one session attribute and applies it to its session's placeholder action. "id",
	 * "id_session", "key2" and "value" are required. When "action_order" is present and the
	 * session is stored, the value is written into action number action_order (counting from 1).
	 * The whole action_list is then saved back to the session row. The returned attribute carries
	 * the session found, which may be none.
	 */
	public static SessionAttribute getSessionAttribute(JSONObject jsonObject) throws Exception{
		SessionAttribute sessionAttribute = new SessionAttribute();
		sessionAttribute.id_server = jsonObject.getInt("id");
		// Looked up before the optional part so the attribute can be linked even when it has no
		// action_order.
		Session session = GalriNexApp.getSessionByServerId(jsonObject.getJSONObject("id_session").getInt("id"));
		sessionAttribute.key = jsonObject.getString("key2");
		sessionAttribute.value = jsonObject.getString("value");
		if(!jsonObject.isNull("action_order")){
			sessionAttribute.actionIndex = jsonObject.getInt("action_order");
			if(session != null){
				// action_order counts from 1. With 3 placeholder actions, order 2 updates index 1,
				// while order 0 or 4 fails this check and changes nothing.
				if(sessionAttribute.actionIndex>0 && sessionAttribute.actionIndex-1 < session.action_list.size()){
				if(sessionAttribute.key.equals("date")){
					// A date value must be epoch milliseconds in decimal text; anything else makes
					// Long.valueOf throw NumberFormatException out of this method.
					session.action_list.get(sessionAttribute.actionIndex-1).date = new Date(Long.valueOf(sessionAttribute.value));
				}else if(sessionAttribute.key.equals("notes")){
					session.action_list.get(sessionAttribute.actionIndex-1).notes = sessionAttribute.value;
				}else if(sessionAttribute.key.equals("treat_for")){
					session.action_list.get(sessionAttribute.actionIndex-1).treat_for = sessionAttribute.value;
				} else if(sessionAttribute.key.equals("treat_with")){
					session.action_list.get(sessionAttribute.actionIndex-1).treat_with = sessionAttribute.value;
				} else {
					session.action_list.get(sessionAttribute.actionIndex-1).vacc_type = sessionAttribute.value;
				}
				// The change is made on the in-memory list, so it has to be written back for the
				// session row to keep it. The update targets the row whose id is the session's
				// local id.
				try {
					UpdateBuilder<Session, Integer> ub = GalriNexApp.sessionDao.updateBuilder();
					ub.where().eq("id", session.id);
					ub.updateColumnValue("action_list", session.action_list);
					ub.update();
				} catch (SQLException e) {
					e.printStackTrace();
				}	
			}
			}
		}
		sessionAttribute.session = session;
		return sessionAttribute;
	}


	/**
	 * "id" and "name" are required and throw JSONException when absent; only the description is
	 * optional.
	 */
	public static Group getGroup(JSONObject jsonObject) throws JSONException{
		Group group = new Group();
		group.id_server = jsonObject.getInt("id");
		group.name = jsonObject.getString("name");
		if(!jsonObject.isNull("description")){
			group.description = jsonObject.getString("description");
		}
		return group;
	}
	
	/**
	 * Every key is required. getString returns the text "null" for a JSON null, so each text field
	 * is compared with "null" and blanked. A real string "null" is blanked too. "is_admin" must be
	 * a boolean or a string convertible to one.
	 */
	public static User getUser(JSONObject jsonObject) throws JSONException {
		User user = new User();
		user.id = jsonObject.getInt("id");
		user.firstname = jsonObject.getString("firstname");
		if(user.firstname.equals("null")){
			user.firstname="";
		}
		user.lastname =jsonObject.getString("lastname");
		if(user.lastname.equals("null")){
			user.lastname="";
		}
		user.username =jsonObject.getString("username");
		if(user.username.equals("null")){
			user.username="";
		}
		user.phone = jsonObject.getString("phone");
		if(user.phone.equals("null")){
			user.phone="";
		}
		user.email = jsonObject.getString("email");
		if(user.email.equals("null")){
			user.email="";
		}
		user.isAdmin = jsonObject.getBoolean("is_admin");
		
		return user;
	}
	
	/**
	 * Serialises an Action for upload. Links are sent as server ids or names rather than local
	 * ids, and dates are sent as epoch milliseconds, the form getAction reads back with getLong.
	 * Numeric and boolean fields are always written, so zero or false is sent when nothing was
	 * set. Text, date and link fields are left out entirely when null. The farm id comes from
	 * GalriNexApp, not from the Action.
	 */
	public static JSONObject getJsonObjectFromAction(Context context, Action action) throws Exception{
		JSONObject jsonObject = new JSONObject();
		// Identifies the sending device by its Android secure id, read through the given context
		// on every call.
		jsonObject.put("device_id", Secure.getString(context.getContentResolver(), Secure.ANDROID_ID));
		// Sent as a string, while sell_farm_id below is sent as a number.
		jsonObject.put("farm_id",String.valueOf(GalriNexApp.farm_id));
		jsonObject.put("sell_farm_id", action.sell_farm_id);
		if(action.group != null){
			// The refresh reloads the group row so its name is filled in even when the Action
			// holds only the linked id. A failed refresh is printed, and whatever name the object
			// already has is still sent.
			try {
				GalriNexApp.groupDao.refresh(action.group);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// The server gets the group's name, not its id.
			jsonObject.put("group", action.group.name);
		}
		if((action.date!=null)){
			jsonObject.put("date", action.date.getTime());
		}
		if((action.notes!=null)){
			jsonObject.put("notes", action.notes);
		}
		jsonObject.put("famacha_score", action.famacha_score);
		jsonObject.put("animal_body_score", action.animal_body_score);
		jsonObject.put("feed_units", action.feed_units);
		if((action.suckletype!=null)){
			jsonObject.put("suckletype", action.suckletype);
		}
		if((action.udder_conformation!=null)){
			jsonObject.put("udder_conformation", action.udder_conformation);
		}
		if((action.birth_type!=null)){
			jsonObject.put("birth_type", action.birth_type);
		}
		if((action.death_type!=null)){
			jsonObject.put("death_type", action.death_type);
		}
		if((action.post_mortem_observation!=null)){
			jsonObject.put("post_mortem_observation", action.post_mortem_observation);
		}
		jsonObject.put("feed_quantity", action.feed_quantity);
		jsonObject.put("feed_apply_every", action.feed_apply_every);
		if((action.treat_for!=null)){
			jsonObject.put("treat_for", action.treat_for);
		}
		jsonObject.put("fecal_egg_count", action.fecal_egg_count);
		jsonObject.put("sale_price", action.sale_price);
		if((action.treat_with!=null)){
			jsonObject.put("treat_with", action.treat_with);
		}
		jsonObject.put("purchase_price", action.purchase_price);
		if((action.feed_type!=null)){
			jsonObject.put("feed_type", action.feed_type);
		}
		if((action.weight_type!=null)){
			jsonObject.put("weight_type", action.weight_type);
		}
		jsonObject.put("action_weight", action.action_weight);
		jsonObject.put("score", action.score);
		jsonObject.put("weaning_age", action.weaning_age);
		jsonObject.put("weaning_weight", action.weaning_weight);		
		jsonObject.put("ewe_condition", action.ewe_condition);		
		jsonObject.put("slaughter_age", action.slaughter_age);
		jsonObject.put("slaughter_weight", action.slaughter_weight);
		jsonObject.put("hot_carcass_weight", action.hot_carcass_weight);
		jsonObject.put("cold_carcass_weight", action.cold_carcass_weight);
		jsonObject.put("dressing_percentage", action.dressing_percentage);
		jsonObject.put("carcass_price", action.carcass_price);
		jsonObject.put("pregnant", action.pregnant);
		jsonObject.put("estrus_detected", action.estrus_detected);
		if((action.synchronization_start_date!=null)){
			jsonObject.put("synchronization_start_date", action.synchronization_start_date.getTime());
		}
		if((action.synchronization_finish_date!=null)){
			jsonObject.put("synchronization_finish_date", action.synchronization_finish_date.getTime());
		}
		jsonObject.put("ecg_dose", action.ecg_dose);
		if((action.ecg_dose_date!=null)){
			jsonObject.put("ecg_dose_date", action.ecg_dose_date.getTime());
		}
		if((action.extra_hormone!=null)){
			jsonObject.put("extra_hormone", action.extra_hormone);
		}
		if((action.rut_date!=null)){
			jsonObject.put("rut_date", action.rut_date.getTime());
		}
		jsonObject.put("suitable_for_transfer", action.suitable_for_transfer);
		if((action.ovarian_examination!=null)){
			jsonObject.put("ovarian_examination", action.ovarian_examination);
		}
		jsonObject.put("corpus_luteum_number", action.corpus_luteum_number);
		if((action.corpus_luteum_suitability!=null)){
			jsonObject.put("corpus_luteum_suitability", action.corpus_luteum_suitability);
		}
		if((action.transfer_side!=null)){
			jsonObject.put("transfer_side", action.transfer_side);
		}
		if((action.donor!=null)){
			// Refreshed for the same reason as the group, so id_server is loaded before it is
			// sent. The exception's stack is only read, not printed, so a failure is silent.
			try {
				GalriNexApp.animalDao.refresh(action.donor);
			} catch (SQLException e) {
				e.getStackTrace();
			}
			// Sent as the donor's server id; an animal never synced would send its default
			// id_server.
			jsonObject.put("donor", action.donor.id_server);
		}
		if((action.fsh_application !=null)){
			jsonObject.put("fsh_application", action.fsh_application.getTime());
		}
		jsonObject.put("single_dose", action.single_dose);
		jsonObject.put("decreasing_dose", action.decreasing_dose);
		if((action.pregnancy_method!=null)){
			jsonObject.put("pregnancy_method", action.pregnancy_method);
		}
		if((action.insemination_mating!=null)){
			jsonObject.put("insemination_mating", action.insemination_mating.getTime());
		}
		if((action.sire_for_donor!=null)){
			try {
				// Same reload as for the donor; the sire for the donor is sent as its server id.
				GalriNexApp.animalDao.refresh(action.sire_for_donor);
			} catch (SQLException e) {
				e.getStackTrace();
			}
			jsonObject.put("sire_for_donor", action.sire_for_donor.id_server);
		}
		if((action.embryo_washing!=null)){
			jsonObject.put("embryo_washing", action.embryo_washing.getTime());
		}
		if((action.superovulation_response!=null)){
			jsonObject.put("superovulation_response", action.superovulation_response);
		}
		jsonObject.put("right_ovary_corpus_luteum_no", action.right_ovary_corpus_luteum_no);
		jsonObject.put("left_ovary_corpus_luteum_no", action.left_ovary_corpus_luteum_no);
		jsonObject.put("right_ovary_embryo_number", action.right_ovary_embryo_number);
		jsonObject.put("left_ovary_embryo_number", action.left_ovary_embryo_number);
		if((action.embryo_development_stage!=null)){
			jsonObject.put("embryo_development_stage", action.embryo_development_stage);
		}
		jsonObject.put("embryo_quality", action.embryo_quality);
		jsonObject.put("ver_value", action.ver_value);
		if((action.surgical_note!=null)){
			jsonObject.put("surgical_note", action.surgical_note);
		}
		if((action.hormone_type!=null)){
			jsonObject.put("hormone_type", action.hormone_type);
		}
		if((action.hormone_type_vaginal!=null)){
			jsonObject.put("hormone_type_vaginal", action.hormone_type_vaginal);
		}
		jsonObject.put("hormone_type_oral", action.hormone_type_oral);
		jsonObject.put("ecg_existence", action.ecg_existence);		
		if((action.brucella!=null)){
			jsonObject.put("brucella", action.brucella);
		}
		if((action.treat_advice!=null)){
			jsonObject.put("treat_advice", action.treat_advice);
		}
		if((action.reason_for_culling!=null)){
			jsonObject.put("reason_for_culling", action.reason_for_culling);
		}
		if((action.buyer!=null)){
			jsonObject.put("buyer", action.buyer);
		}
		
		if((action.expected_session1!=null)){
			jsonObject.put("expected_session1", action.expected_session1);
		}
		if((action.test_reason1!=null)){
			jsonObject.put("test_reason1", action.test_reason1);
		}
		if((action.test_result1!=null)){
			jsonObject.put("test_result1", action.test_result1);
		}		

		if((action.mothering_ability!=null)){
			jsonObject.put("mothering_ability", action.mothering_ability);
		}
		jsonObject.put("pregnancy_days", action.pregnancy_days);
		jsonObject.put("pmsg", action.pmsg);
		jsonObject.put("vaginitis_detected", action.vaginitis_detected);
		

		jsonObject.put("is_health_problem", action.is_health_problem);		
		jsonObject.put("is_mouth_problem", action.is_mouth_problem);		
		jsonObject.put("is_lamb_comb_problem", action.is_lamb_comb_problem);		
		jsonObject.put("is_udder_problem", action.is_udder_problem);	
		jsonObject.put("is_temperament_problem", action.is_temperament_problem);	
		jsonObject.put("is_monitor_rams_problem", action.is_monitor_rams_problem);	
		jsonObject.put("is_leg_problem", action.is_leg_problem);	
		jsonObject.put("is_disease_problem", action.is_disease_problem);	
		jsonObject.put("is_scrotal_measur_problem", action.is_scrotal_measur_problem);	
		jsonObject.put("is_testicles_problem", action.is_testicles_problem);	
		jsonObject.put("is_sheath_penis_problem", action.is_sheath_penis_problem);	
		// -1 marks "no parent". Otherwise the stored local parent id is converted to the parent
		// action's server id.
		if(action.parent_id != -1){
			jsonObject.put("parent_id", GalriNexApp.getActionServerId(action.parent_id));
		}
		jsonObject.put("is_scrotum_circum_good", action.is_scrotum_circum_good);	
		jsonObject.put("is_body_weight_good", action.is_body_weight_good);
		jsonObject.put("is_libido_test_good", action.is_libido_test_good);
		// The session is fetched again by local id both to check it is still stored and to read
		// its server id; an Action whose session is gone sends no id_session.
		if(action.id_session != null && GalriNexApp.getSessionById(action.id_session.id) != null){
			jsonObject.put("id_session", GalriNexApp.getSessionById(action.id_session.id).id_server);
		}
		jsonObject.put("duration", action.duration);
		if((action.udders_health!=null)){
			jsonObject.put("udders_health", action.udders_health);
		}
		// Local ram ids are converted to server ids, and rams no longer stored are skipped. An
		// empty or all-unknown list still sends an empty array, while a null list sends no key.
		if(action.ram_list != null){
			JSONArray ramJsonArray = new JSONArray();
			for(Integer ramId : action.ram_list){
				Animal ram = GalriNexApp.getAnimalById(ramId);
				if(ram != null){
					ramJsonArray.put(ram.id_server);
				}
			}
			jsonObject.put("ram_list", ramJsonArray);
		}
		if((action.vacc_type!=null)){
			jsonObject.put("vacc_type", action.vacc_type);
		}
		
		jsonObject.put("did_sponge_fall", action.did_sponge_fall);
		return jsonObject;	
	}
	
	/**
	 * Returns false for exactly nineteen summary key names (the year, the session list and a set
	 * of ewe, ram and lamb counts) and true for any other key. Matching is exact and
	 * case-sensitive, and a null key throws NullPointerException.
	 */
	private static boolean isAllowed(String key){
		if(key.equals("year")||key.equals("sessions")||key.equals("aborted_ewe_count")||key.equals("ram_count")||key.equals("dry_ewe_count")||key.equals("lambed_ewe_spring_count")||key.equals("lambed_ewe_summer_count")||key.equals("lambed_ewe_autumn_count")||key.equals("lambed_ewe_winter_count")||key.equals("late_pregnant_ewe_count")||key.equals("pregnant_ewe_count")||key.equals("mated_ewe_count")||key.equals("synchronized_ewe_count")||key.equals("ram_lamb_count")||key.equals("ewe_lamb_count")||key.equals("weaned_lamb_count")||key.equals("suckling_lamb_count")||key.equals("open_ewe_2_chance_count")||key.equals("synchronized_ewe_2_chance_count")){
			return false;
		}
		return true;
	}
}
