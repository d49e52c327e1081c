package com.dralelor.kewltv_xbmc_updater.domain.items;

import java.io.Serializable;
import java.util.List;

/** The service's answer to send_update, read by Gson. */
public class udater_file_gson implements Serializable {

	private static final long serialVersionUID = 1L;

	public String status;
	public List<result> result;

	public static class result implements Serializable {

		private static final long serialVersionUID = 1L;

		public String update_status;
		public String update_file_id;
		public String update_file_name;
	}
}
