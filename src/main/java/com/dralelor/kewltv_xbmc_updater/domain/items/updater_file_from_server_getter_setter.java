package com.dralelor.kewltv_xbmc_updater.domain.items;

/** One row of the update log. */
public class updater_file_from_server_getter_setter {

	private String member_id, update_file_id, update_current_date,
			update_current_time, update_file_date, update_file_time;

	public String get_member_id() {
		return member_id;
	}

	public void set_member_id(String member_id) {
		this.member_id = member_id;
	}

	public String get_update_file_id() {
		return update_file_id;
	}

	public void set_update_file_id(String update_file_id) {
		this.update_file_id = update_file_id;
	}

	public String get_update_current_date() {
		return update_current_date;
	}

	public void set_update_current_date(String update_current_date) {
		this.update_current_date = update_current_date;
	}

	public String get_update_current_time() {
		return update_current_time;
	}

	public void set_update_current_time(String update_current_time) {
		this.update_current_time = update_current_time;
	}

	public String get_update_file_date() {
		return update_file_date;
	}

	public void set_update_file_date(String update_file_date) {
		this.update_file_date = update_file_date;
	}

	public String get_update_file_time() {
		return update_file_time;
	}

	public void set_update_file_time(String update_file_time) {
		this.update_file_time = update_file_time;
	}
}
