-- Schema of the batch's database (MariaDB standing in for MySQL), in its plainest working form.
-- Load into a fresh database: mysql -usms -psms sms < src/main/resources/schema.sql
SET NAMES utf8mb4;


-- SpId hidden-number mapping of channel replies (SmsChannelReplySpMapSync); status 1 = enabled.
CREATE TABLE sms_channel_reply_sp_map (
  id INT NOT NULL AUTO_INCREMENT,
  channel_id INT NOT NULL,
  hide_no VARCHAR(32) NOT NULL,
  sp_id INT NOT NULL,
  status INT NOT NULL DEFAULT 1,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE FUNCTION ANY_VALUE(v TEXT CHARSET utf8mb4) RETURNS TEXT CHARSET utf8mb4 DETERMINISTIC RETURN v;

CREATE TABLE aim_http_channel_template (
  id INT AUTO_INCREMENT PRIMARY KEY,
  templateCode VARCHAR(64),
  templateDefaultVar TEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE aim_http_channel_template_config (
  id INT AUTO_INCREMENT PRIMARY KEY,
  channelid INT,
  templateCode VARCHAR(64),
  channelTemplatevar TEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE aim_resource_report (
  id INT AUTO_INCREMENT PRIMARY KEY,
  original_id VARCHAR(128),
  resource_id VARCHAR(128),
  resource_url VARCHAR(1024),
  channel_id VARCHAR(32),
  local_id VARCHAR(64),
  status INT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE aim_send_channel_info (
  id INT PRIMARY KEY,
  channel_name VARCHAR(128),
  status INT DEFAULT 1,
  protocol_type INT,
  access_key VARCHAR(255),
  http_response TEXT,
  batchsize VARCHAR(16)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE aim_template_exposure_summary (
  id INT AUTO_INCREMENT PRIMARY KEY,
  local_id VARCHAR(64),
  remote_id VARCHAR(128),
  channel_id VARCHAR(32),
  show_num INT DEFAULT 0,
  msg_exp_num INT DEFAULT 0,
  msg_exp_times INT DEFAULT 0,
  msg_click_num INT DEFAULT 0,
  msg_click_times INT DEFAULT 0,
  summary_date DATE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE aim_template_local (
  id INT AUTO_INCREMENT PRIMARY KEY,
  content TEXT,
  status INT DEFAULT 0,
  use_factory VARCHAR(64),
  mobile_channel VARCHAR(255),
  unicom_channel VARCHAR(255),
  telecom_channel VARCHAR(255),
  createtime DATETIME DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE alarm_channel_network (
  id INT AUTO_INCREMENT PRIMARY KEY,
  channel_id INT,
  alarm_content VARCHAR(1024),
  alarm_object_type VARCHAR(32),
  continuous_num VARCHAR(16),
  network_interval_time VARCHAR(16),
  alarm_flag VARCHAR(16)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE alarm_channel_queue_size (
  id INT AUTO_INCREMENT PRIMARY KEY,
  channel_id INT,
  alarm_content VARCHAR(1024),
  alarm_interval_time VARCHAR(16),
  alarm_object_type VARCHAR(32),
  alarm_queue_size VARCHAR(16),
  alarm_flag VARCHAR(16),
  data_scan_time VARCHAR(16)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE channel_aim_id (
  id INT AUTO_INCREMENT PRIMARY KEY,
  channel_id VARCHAR(32),
  aim_content TEXT,
  aim_id VARCHAR(128),
  mms_template_id VARCHAR(128)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE channel_alarm_config (
  id INT AUTO_INCREMENT PRIMARY KEY,
  channelid INT,
  email VARCHAR(512),
  phone VARCHAR(512)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE channel_black (
  id INT AUTO_INCREMENT PRIMARY KEY,
  channelid VARCHAR(32),
  hyFlag VARCHAR(8),
  yxFlag VARCHAR(8),
  yx_send_province TEXT,
  yx_send_city TEXT,
  yx_unsend_province TEXT,
  yx_unsend_city TEXT,
  hy_send_province TEXT,
  hy_send_city TEXT,
  hy_unsend_province TEXT,
  hy_unsend_city TEXT,
  hySpId TEXT,
  hyNoSpId TEXT,
  hyBlack VARCHAR(255),
  yxSpId TEXT,
  yxNoSpId TEXT,
  yxBlack VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE channel_history_price (
  id INT AUTO_INCREMENT PRIMARY KEY,
  channelid VARCHAR(32),
  channel_price DECIMAL(18,4),
  otype VARCHAR(8),
  province VARCHAR(64),
  effecttime DATE,
  status INT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE channel_huiluo_config (
  id INT AUTO_INCREMENT PRIMARY KEY,
  chatbot VARCHAR(255),
  channel_id VARCHAR(32),
  template_id VARCHAR(128),
  sms_template_id VARCHAR(128),
  aim_template_id VARCHAR(128),
  mms_template_id VARCHAR(128),
  createtime DATETIME DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE channel_price (
  channelid VARCHAR(32) PRIMARY KEY,
  unicom_price INT DEFAULT 0,
  mobile_price INT DEFAULT 0,
  telecom_price INT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE channel_reduce_config (
  id INT AUTO_INCREMENT PRIMARY KEY,
  alarm_type VARCHAR(32),
  email VARCHAR(512),
  phone VARCHAR(512),
  alarm_content TEXT,
  test_content TEXT,
  historyTestFlag INT DEFAULT 0,
  historyInterval INT DEFAULT 0,
  historyDay INT DEFAULT 0,
  historyChannelIds VARCHAR(1024),
  errorCodes VARCHAR(1024),
  readyChannelIds VARCHAR(1024),
  historyAlarmContent TEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE channel_return_black_auto_cache (
  id INT AUTO_INCREMENT PRIMARY KEY,
  channel_id VARCHAR(32),
  error_code VARCHAR(64),
  cache_black VARCHAR(16),
  match_type VARCHAR(16),
  status INT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE channel_sign_id (
  id INT AUTO_INCREMENT PRIMARY KEY,
  signid VARCHAR(64),
  channelid INT,
  sign VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE channel_supplier (
  id INT AUTO_INCREMENT PRIMARY KEY,
  supplier_name VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE channel_template (
  id INT AUTO_INCREMENT PRIMARY KEY,
  template_id VARCHAR(128),
  channelid INT,
  content TEXT,
  STATUS INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE chatbot_long_sms_resend (
  id INT AUTO_INCREMENT PRIMARY KEY,
  content TEXT,
  channelid VARCHAR(32),
  `type` VARCHAR(16),
  `status` INT DEFAULT 0,
  create_time DATETIME DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE extend_excel_file (
  id INT AUTO_INCREMENT PRIMARY KEY,
  sp_id INT,
  operate_type VARCHAR(128),
  path VARCHAR(1024),
  `status` INT,
  create_time DATETIME,
  count INT,
  sp_saler VARCHAR(128),
  file_size VARCHAR(32),
  channelid VARCHAR(32),
  start_time DATETIME,
  end_time DATETIME
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE http_channel_template (
  id INT AUTO_INCREMENT PRIMARY KEY,
  templateCode VARCHAR(64),
  templateName VARCHAR(255),
  templateDefaultVar TEXT,
  templateVar TEXT,
  supplier VARCHAR(255),
  version VARCHAR(64),
  status INT DEFAULT 0,
  createtime DATETIME DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE http_channel_template_config (
  id INT AUTO_INCREMENT PRIMARY KEY,
  channelid INT,
  templateCode VARCHAR(64),
  channelTemplatevar TEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE http_channel_template_update_history (
  id INT AUTO_INCREMENT PRIMARY KEY,
  customer VARCHAR(255),
  version VARCHAR(64),
  result VARCHAR(255),
  updatetime DATETIME
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE inter_code (
  id INT AUTO_INCREMENT PRIMARY KEY,
  inter_code VARCHAR(16),
  chinese VARCHAR(64)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE inter_sms_price (
  id INT AUTO_INCREMENT PRIMARY KEY,
  gid VARCHAR(32),
  country VARCHAR(16),
  price DECIMAL(18,4),
  currency VARCHAR(16)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE kp_aim_account (
  id INT AUTO_INCREMENT PRIMARY KEY,
  aim_account VARCHAR(128),
  aim_password VARCHAR(128),
  ability_thread INT DEFAULT 1,
  sp_id INT,
  template_id VARCHAR(128),
  query_url VARCHAR(512),
  create_short_url VARCHAR(512),
  char_value VARCHAR(128),
  status INT DEFAULT 0,
  create_time DATETIME DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE kp_template_remote (
  id INT AUTO_INCREMENT PRIMARY KEY,
  local_id VARCHAR(64),
  channel_id VARCHAR(32),
  factory VARCHAR(64),
  remote_id VARCHAR(128),
  remote_name VARCHAR(255),
  send_package_size INT DEFAULT 0,
  content TEXT,
  state INT DEFAULT 0,
  audit INT DEFAULT 0,
  create_time DATETIME DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE mdn_segment_intercept_config (
  id INT AUTO_INCREMENT PRIMARY KEY,
  mdnNumber VARCHAR(32),
  spId VARCHAR(32)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE mms_channel_chatbot_template (
  id INT AUTO_INCREMENT PRIMARY KEY,
  template_id VARCHAR(128),
  content TEXT,
  `type` VARCHAR(32),
  up_file_path VARCHAR(1024),
  up_file_size VARCHAR(32),
  up_file_type VARCHAR(64),
  up_thumbnail_path VARCHAR(1024),
  up_thumbnail_size VARCHAR(32),
  up_thumbnail_type VARCHAR(64),
  `subject` VARCHAR(255),
  tid VARCHAR(64),
  file_path VARCHAR(1024),
  `index` VARCHAR(16),
  endtime VARCHAR(32),
  thumbnail_path VARCHAR(1024)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE mms_http_channel_template (
  id INT AUTO_INCREMENT PRIMARY KEY,
  templateCode VARCHAR(64),
  templateDefaultVar TEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE mms_http_channel_template_config (
  id INT AUTO_INCREMENT PRIMARY KEY,
  channelid INT,
  templateCode VARCHAR(64),
  channelTemplatevar TEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE mms_phone_channel (
  id INT AUTO_INCREMENT PRIMARY KEY,
  spid VARCHAR(32),
  channel VARCHAR(64),
  mdn VARCHAR(32),
  status INT DEFAULT 1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE mms_send_channel_info (
  ID INT PRIMARY KEY,
  CHANNEL_NAME VARCHAR(128),
  STATUS INT DEFAULT 1,
  PROTOCOL_TYPE INT,
  MOBILE_PREFIX VARCHAR(64),
  access_key VARCHAR(255),
  http_response TEXT,
  batchsize VARCHAR(16),
  supplier_id INT,
  price DECIMAL(18,4)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE mms_sp_province_summary (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  spid INT,
  channelid INT,
  stat_time DATE,
  province VARCHAR(64),
  otype VARCHAR(8),
  nettype TINYINT,
  submit_succ BIGINT DEFAULT 0,
  submit_fail BIGINT DEFAULT 0,
  arrive_succ BIGINT DEFAULT 0,
  arrive_fail BIGINT DEFAULT 0,
  today_arrive_succ BIGINT DEFAULT 0,
  today_arrive_fail BIGINT DEFAULT 0,
  sp_price DECIMAL(18,4),
  channel_price DECIMAL(18,4)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE mms_sp_summary (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  spid INT,
  stat_time DATE,
  arrive_succ BIGINT DEFAULT 0,
  arrive_fail BIGINT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE pa_day_count (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  channelid VARCHAR(32),
  SP_ID VARCHAR(32),
  total_time DATE,
  intertype INT DEFAULT 1,
  province VARCHAR(64),
  otype VARCHAR(8),
  nettype VARCHAR(8),
  price DECIMAL(20,5),
  currency VARCHAR(16),
  SUBMITRESP_SUCC BIGINT DEFAULT 0,
  SUBMITRESP_FAIL BIGINT DEFAULT 0,
  REPORT_SUCC BIGINT DEFAULT 0,
  REPORT_FAIL BIGINT DEFAULT 0,
  today_arrive_succ BIGINT DEFAULT 0,
  today_arrive_fail BIGINT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sale_bill_info (
  id INT AUTO_INCREMENT PRIMARY KEY,
  spid INT,
  sp_saler VARCHAR(128),
  contact_name VARCHAR(128),
  complaintsNum INT,
  totalSuccNum BIGINT,
  profit DECIMAL(18,4),
  `month` VARCHAR(16)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE send_channel_info_excel (
  id INT AUTO_INCREMENT PRIMARY KEY,
  channel_id VARCHAR(32),
  bill_type INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_api_setting (
  id INT AUTO_INCREMENT PRIMARY KEY,
  SP_ID INT,
  SALEPRICE DECIMAL(18,4)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_api_socket_sp (
  id INT AUTO_INCREMENT PRIMARY KEY,
  spid INT,
  clientid VARCHAR(64),
  user_id VARCHAR(64),
  reporttype VARCHAR(16),
  password VARCHAR(128),
  callmdn VARCHAR(32),
  max_speed VARCHAR(16)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_arrive (
  id BIGINT AUTO_INCREMENT,
  TASKID VARCHAR(64),
  SP_ID INT,
  CHANNELID INT,
  MDN VARCHAR(32),
  num INT DEFAULT 1,
  CALLMDN VARCHAR(32),
  RESULT INT,
  stat_desc VARCHAR(32),
  sizes INT DEFAULT 1,
  sign VARCHAR(128),
  CREATE_TIME DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (id, create_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
PARTITION BY RANGE COLUMNS(create_time) (
  PARTITION pmax VALUES LESS THAN (MAXVALUE)
);

CREATE TABLE sms_submit (
  id BIGINT AUTO_INCREMENT,
  SP_ID INT,
  MESSAGEID VARCHAR(64),
  CHANNELID INT,
  CALLMDN VARCHAR(32),
  MDN VARCHAR(32),
  NUM INT DEFAULT 1,
  TASKID VARCHAR(64),
  SIZES INT DEFAULT 1,
  SEND_TIME VARCHAR(32),
  RES_CONTENT TEXT,
  SN VARCHAR(64),
  UID VARCHAR(32),
  PRICE VARCHAR(32),
  CREATE_TIME DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (id, create_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
PARTITION BY RANGE COLUMNS(create_time) (
  PARTITION pmax VALUES LESS THAN (MAXVALUE)
);

CREATE TABLE sms_deduct_arrive (
  id BIGINT AUTO_INCREMENT,
  sp_id INT,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (id, create_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
PARTITION BY RANGE COLUMNS(create_time) (
  PARTITION pmax VALUES LESS THAN (MAXVALUE)
);

CREATE TABLE sms_submit_noreport (
  id BIGINT AUTO_INCREMENT,
  TASKID VARCHAR(64),
  MDN VARCHAR(32),
  num INT DEFAULT 1,
  channelid INT,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (id, create_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
PARTITION BY RANGE COLUMNS(create_time) (
  PARTITION pmax VALUES LESS THAN (MAXVALUE)
);

CREATE TABLE channel_speed (
  id BIGINT AUTO_INCREMENT,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (id, create_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
PARTITION BY RANGE COLUMNS(create_time) (
  PARTITION pmax VALUES LESS THAN (MAXVALUE)
);

CREATE TABLE cmpp_speed (
  id BIGINT AUTO_INCREMENT,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (id, create_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
PARTITION BY RANGE COLUMNS(create_time) (
  PARTITION pmax VALUES LESS THAN (MAXVALUE)
);

CREATE TABLE channel_report_speed (
  id BIGINT AUTO_INCREMENT,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (id, create_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
PARTITION BY RANGE COLUMNS(create_time) (
  PARTITION pmax VALUES LESS THAN (MAXVALUE)
);

CREATE TABLE sms_http_bill_speed (
  id BIGINT AUTO_INCREMENT,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (id, create_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
PARTITION BY RANGE COLUMNS(create_time) (
  PARTITION pmax VALUES LESS THAN (MAXVALUE)
);

CREATE TABLE cmpp_report (
  id BIGINT AUTO_INCREMENT,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (id, create_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
PARTITION BY RANGE COLUMNS(create_time) (
  PARTITION pmax VALUES LESS THAN (MAXVALUE)
);

CREATE TABLE cmpp_report_resp (
  id BIGINT AUTO_INCREMENT,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (id, create_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
PARTITION BY RANGE COLUMNS(create_time) (
  PARTITION pmax VALUES LESS THAN (MAXVALUE)
);

CREATE TABLE cmpp_reply (
  id BIGINT AUTO_INCREMENT,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (id, create_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
PARTITION BY RANGE COLUMNS(create_time) (
  PARTITION pmax VALUES LESS THAN (MAXVALUE)
);

CREATE TABLE sms_arrive_api (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  CREATE_TIME DATETIME DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_arrive_socket (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  ARRIVE_TIME DATETIME
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_beauty_phone (
  id INT AUTO_INCREMENT PRIMARY KEY,
  phone_format VARCHAR(64),
  state INT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_black_object (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  spID VARCHAR(32),
  mdn VARCHAR(32),
  grade VARCHAR(8)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_black_phone_type (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(64)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_blackphone_speed (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  create_time DATETIME DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_carrier_channel_info (
  id INT PRIMARY KEY,
  ip VARCHAR(64),
  port INT,
  loginname VARCHAR(128),
  password VARCHAR(128),
  accessnumber VARCHAR(32),
  service_id VARCHAR(32),
  carrier_sp_id VARCHAR(32),
  fee_type VARCHAR(16),
  fee_code VARCHAR(16),
  carrier_speed VARCHAR(16),
  carrier_sp_sign VARCHAR(64),
  socket_conn VARCHAR(16),
  version VARCHAR(16),
  carrier VARCHAR(16),
  local_listen_port VARCHAR(16),
  signflag VARCHAR(16),
  fee_usertype VARCHAR(16),
  fee_terminal_id VARCHAR(32),
  overspeed_resend VARCHAR(16),
  conn_speed VARCHAR(16),
  src_note_id VARCHAR(32),
  windowSizeFlag VARCHAR(16),
  windowSize VARCHAR(16),
  gsm7Code VARCHAR(16)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_channel_bill_info (
  id INT AUTO_INCREMENT PRIMARY KEY,
  channelid INT,
  channel_name VARCHAR(128),
  supplier_name VARCHAR(255),
  `month` VARCHAR(16),
  adjust_date DATE,
  submit_succ BIGINT DEFAULT 0,
  submit_fail BIGINT DEFAULT 0,
  arrive_succ BIGINT DEFAULT 0,
  arrive_fail BIGINT DEFAULT 0,
  channel_price DECIMAL(20,5),
  income DECIMAL(20,5),
  today_arrive_succ BIGINT DEFAULT 0,
  today_arrive_fail BIGINT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_channel_extend_limit (
  id INT AUTO_INCREMENT PRIMARY KEY,
  channelid VARCHAR(32),
  callmdn VARCHAR(32)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_channel_group (
  id INT AUTO_INCREMENT PRIMARY KEY,
  channels VARCHAR(1024)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_channel_mdn_limit (
  id INT AUTO_INCREMENT PRIMARY KEY,
  channelid VARCHAR(32),
  oneday VARCHAR(16),
  threeday VARCHAR(16),
  nday VARCHAR(16),
  ntimes VARCHAR(16),
  hy_oneday VARCHAR(16),
  hy_threeday VARCHAR(16),
  hy_nday VARCHAR(16),
  hy_ntimes VARCHAR(16),
  begin_send_time VARCHAR(16),
  end_send_time VARCHAR(16),
  label VARCHAR(64),
  send_time_type INT DEFAULT 0,
  limit_channel VARCHAR(255),
  dayLimit VARCHAR(16),
  day_limit_type VARCHAR(16),
  wordnumber VARCHAR(16),
  new_channelid VARCHAR(32)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_channel_price (
  id INT AUTO_INCREMENT PRIMARY KEY,
  channelid VARCHAR(32),
  price DECIMAL(18,4),
  provinceNetPrice DECIMAL(18,4),
  province VARCHAR(64),
  createtime DATE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_channel_sign_id (
  id INT AUTO_INCREMENT PRIMARY KEY,
  signid VARCHAR(64),
  channelid INT,
  sign VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_channel_word (
  id INT AUTO_INCREMENT PRIMARY KEY,
  channelid VARCHAR(32),
  content TEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_charge_record (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  sp_id VARCHAR(32),
  chargenum INT,
  chargeafternum INT,
  descption VARCHAR(255),
  chargeopeartor VARCHAR(64),
  price DECIMAL(18,4),
  amount DECIMAL(18,4),
  `type` INT,
  create_time DATETIME,
  charge_time DATETIME,
  pay_type VARCHAR(8)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_client_bill_info (
  id INT AUTO_INCREMENT PRIMARY KEY,
  spid INT,
  sp_name VARCHAR(255),
  company_name VARCHAR(255),
  `month` VARCHAR(16),
  adjust_date DATE,
  is_api_billing INT,
  submit_succ BIGINT DEFAULT 0,
  submit_fail BIGINT DEFAULT 0,
  arrive_succ BIGINT DEFAULT 0,
  arrive_fail BIGINT DEFAULT 0,
  sp_price DECIMAL(20,5),
  income DECIMAL(20,5),
  today_arrive_succ BIGINT DEFAULT 0,
  today_arrive_fail BIGINT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_data_dictionary (
  id INT AUTO_INCREMENT PRIMARY KEY,
  `type` VARCHAR(64),
  isTongyin VARCHAR(8),
  beginTime VARCHAR(16),
  endTime VARCHAR(16),
  status INT DEFAULT 1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_day_channel_bill_info (
  id INT AUTO_INCREMENT PRIMARY KEY,
  channelid INT,
  channel_name VARCHAR(128),
  supplier_name VARCHAR(255),
  `month` DATE,
  adjust_date DATE,
  submit_succ BIGINT DEFAULT 0,
  submit_fail BIGINT DEFAULT 0,
  arrive_succ BIGINT DEFAULT 0,
  arrive_fail BIGINT DEFAULT 0,
  channel_price DECIMAL(20,5),
  income DECIMAL(20,5),
  today_arrive_succ BIGINT DEFAULT 0,
  today_arrive_fail BIGINT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_day_client_bill_info (
  id INT AUTO_INCREMENT PRIMARY KEY,
  spid INT,
  sp_name VARCHAR(255),
  company_name VARCHAR(255),
  `month` DATE,
  adjust_date DATE,
  is_api_billing INT,
  business_type VARCHAR(8),
  submit_succ BIGINT DEFAULT 0,
  submit_fail BIGINT DEFAULT 0,
  arrive_succ BIGINT DEFAULT 0,
  arrive_fail BIGINT DEFAULT 0,
  sp_price DECIMAL(20,5),
  income DECIMAL(20,5),
  today_arrive_succ BIGINT DEFAULT 0,
  today_arrive_fail BIGINT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_deduct_white_city (
  id INT AUTO_INCREMENT PRIMARY KEY,
  spid VARCHAR(32),
  city VARCHAR(64)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_deduct_white_object (
  id INT AUTO_INCREMENT PRIMARY KEY,
  spid VARCHAR(32),
  mdn VARCHAR(32)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_domain (
  id INT AUTO_INCREMENT PRIMARY KEY,
  `domain` VARCHAR(255),
  sp_id VARCHAR(32),
  status INT DEFAULT 1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_enterprise (
  id INT AUTO_INCREMENT PRIMARY KEY,
  full_name VARCHAR(255),
  invoice_code VARCHAR(64),
  company_user VARCHAR(64),
  company_id_card VARCHAR(64)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_ip_strategy (
  id INT AUTO_INCREMENT PRIMARY KEY,
  sp_id VARCHAR(32),
  template VARCHAR(255),
  channel_id VARCHAR(32),
  sign VARCHAR(128),
  factory VARCHAR(64),
  create_time DATETIME DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_keyword_bypass (
  id INT AUTO_INCREMENT PRIMARY KEY,
  spid VARCHAR(32),
  keyword VARCHAR(1024),
  unicomchannel VARCHAR(64),
  mobilechannel VARCHAR(64),
  telecomchannel VARCHAR(64),
  unicom_suffix VARCHAR(32),
  mobile_suffix VARCHAR(32),
  telecom_suffix VARCHAR(32),
  fixed_unicom_suffix VARCHAR(32),
  fixed_mobile_suffix VARCHAR(32),
  fixed_telecom_suffix VARCHAR(32),
  status INT DEFAULT 1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Column order matters: KeyWordGroupDAO reads kg.* by position (4..12).
CREATE TABLE sms_keyword_group (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128),
  `type` INT DEFAULT 0,
  unicom_channel VARCHAR(64),
  mobile_channel VARCHAR(64),
  telecom_channel VARCHAR(64),
  mobile_suffix VARCHAR(32),
  unicom_suffix VARCHAR(32),
  telecom_suffix VARCHAR(32),
  fixed_unicom_suffix VARCHAR(32),
  fixed_mobile_suffix VARCHAR(32),
  fixed_telecom_suffix VARCHAR(32),
  suffix_type VARCHAR(16),
  length VARCHAR(16),
  state INT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_keyword_item (
  id INT AUTO_INCREMENT PRIMARY KEY,
  groupId INT,
  keyword VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_logistics_prevent_fraud (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128),
  sign_list TEXT,
  strategy VARCHAR(255),
  keyword_repository_id VARCHAR(32),
  minute VARCHAR(16),
  times VARCHAR(16),
  status INT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_logistics_prevent_fraud_sp (
  strategy_id INT,
  sp_id VARCHAR(32)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_masterplate (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  sp_id BIGINT,
  content TEXT,
  unicomchannel VARCHAR(64),
  mobilechannel VARCHAR(64),
  telecomchannel VARCHAR(64),
  unicom_suffix VARCHAR(32),
  mobile_suffix VARCHAR(32),
  telecom_suffix VARCHAR(32),
  fixed_unicom_suffix VARCHAR(32),
  fixed_mobile_suffix VARCHAR(32),
  fixed_telecom_suffix VARCHAR(32),
  starttime VARCHAR(8),
  endtime VARCHAR(8),
  api_valid INT DEFAULT 0,
  platform_valid INT DEFAULT 0,
  status INT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_null_mobile_check_summary (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  spId VARCHAR(32),
  supplier VARCHAR(64),
  success BIGINT DEFAULT 0,
  fail BIGINT DEFAULT 0,
  hitNum BIGINT DEFAULT 0,
  unHitNum BIGINT DEFAULT 0,
  cacheNum BIGINT DEFAULT 0,
  monitorTime VARCHAR(8),
  summary_type INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_phone_channel (
  id INT AUTO_INCREMENT PRIMARY KEY,
  spid VARCHAR(32),
  channel VARCHAR(64),
  mdn VARCHAR(32),
  status INT DEFAULT 1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_price_province (
  id INT AUTO_INCREMENT PRIMARY KEY,
  gid VARCHAR(32),
  province VARCHAR(64),
  price DECIMAL(18,4)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_reply_keyword (
  ID INT AUTO_INCREMENT PRIMARY KEY,
  sp_id VARCHAR(32),
  keyword VARCHAR(255),
  transaction_code VARCHAR(64),
  params VARCHAR(1024),
  mq_id INT,
  is_del INT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_reply_keyword_mq (
  id INT AUTO_INCREMENT PRIMARY KEY,
  mq_topic VARCHAR(255),
  mq_desc VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_report_code_map (
  id INT AUTO_INCREMENT PRIMARY KEY,
  sourceCode VARCHAR(64),
  destCode VARCHAR(64),
  spId VARCHAR(32),
  channelId VARCHAR(32)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_send_channel_info (
  ID INT PRIMARY KEY,
  CHANNEL_NAME VARCHAR(128),
  STATUS INT DEFAULT 1,
  protocol_type INT,
  PM_ID INT,
  MOBILE_PREFIX VARCHAR(64),
  UNICOM_PREFIX VARCHAR(64),
  TELECOM_PREFIX VARCHAR(64),
  IS_SUPPORT_UNICOM INT DEFAULT 0,
  IS_SUPPORT_MOBILE INT DEFAULT 0,
  IS_SUPPORT_TELECOM INT DEFAULT 0,
  pa_url VARCHAR(512),
  is_only_expand VARCHAR(8),
  server_id VARCHAR(16),
  inter_mdn_0 VARCHAR(8),
  MAX_EXPAND VARCHAR(16),
  BATCHSIZE VARCHAR(16),
  SIGN_PORT VARCHAR(16),
  ATTRACT_LIMIT VARCHAR(16),
  sign_template_limit VARCHAR(16),
  sign_channel_enable VARCHAR(16),
  is_only_phonePool INT DEFAULT 0,
  access_key VARCHAR(255),
  http_response TEXT,
  mmsContentFormat VARCHAR(64),
  supplier_id INT,
  price DECIMAL(18,4),
  provinceNetPrice DECIMAL(18,4),
  province VARCHAR(64),
  pro_group_price_id VARCHAR(32),
  inter_price_group VARCHAR(32),
  AUTO_TEST_PHONE VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_send_content_template (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128),
  content TEXT,
  variable VARCHAR(1024),
  sign VARCHAR(128),
  `type` INT,
  status INT DEFAULT 1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_send_period_strategy (
  id INT AUTO_INCREMENT PRIMARY KEY,
  NAME VARCHAR(128),
  samemdn_nday VARCHAR(16),
  samemdn_oneday VARCHAR(16),
  samemdn_threeday VARCHAR(16),
  samemdn_oneminute VARCHAR(16),
  samemdn_onehour VARCHAR(16),
  limit_days VARCHAR(16),
  begin_send_time VARCHAR(16),
  end_send_time VARCHAR(16),
  send_type VARCHAR(16),
  plan_send_time VARCHAR(32),
  unsend_city TEXT,
  unsend_province TEXT,
  send_city TEXT,
  send_province TEXT,
  content_intercept_flag VARCHAR(16),
  content_intercept_content TEXT,
  content_intercept_time VARCHAR(32),
  state INT DEFAULT 0,
  update_time DATETIME,
  create_time DATETIME DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_send_period_sp (
  strategy_id INT,
  sp_id VARCHAR(32)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_send_pm_info (
  id INT AUTO_INCREMENT PRIMARY KEY,
  NAME VARCHAR(128),
  VERSION VARCHAR(32)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_send_task (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  createtime DATETIME DEFAULT CURRENT_TIMESTAMP,
  status INT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_sensitive_word (
  id INT AUTO_INCREMENT PRIMARY KEY,
  spid VARCHAR(32),
  `type` INT,
  strategy VARCHAR(32),
  content TEXT,
  status INT DEFAULT 1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_sign_bypass (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  sign VARCHAR(128),
  unicomchannel VARCHAR(64),
  mobilechannel VARCHAR(64),
  telecomchannel VARCHAR(64),
  user_suffix VARCHAR(32),
  mobile_suffix VARCHAR(32),
  telecom_suffix VARCHAR(32),
  fixed_unicom_suffix VARCHAR(32),
  fixed_mobile_suffix VARCHAR(32),
  fixed_telecom_suffix VARCHAR(32),
  sign_flag VARCHAR(8) DEFAULT '0',
  extend_type VARCHAR(8),
  `domain` TEXT,
  phones TEXT,
  sms_template TEXT,
  status INT DEFAULT 1,
  reporting_status INT DEFAULT 0,
  auto_test INT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_sign_not_register_channel (
  id INT AUTO_INCREMENT PRIMARY KEY,
  spid VARCHAR(32),
  oldchannel VARCHAR(64),
  newchannel VARCHAR(64)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_socket_sn (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  `time` DATETIME DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_sp_beauty_info (
  id INT AUTO_INCREMENT PRIMARY KEY,
  sp_id INT,
  phone_formats TEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_sp_charge (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  sp_id VARCHAR(32),
  max_num INT DEFAULT 0,
  leftover_num INT DEFAULT 0,
  use_num BIGINT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_sp_delay_day (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  spid INT,
  createtime DATE,
  five_less INT DEFAULT 0,
  ten_less INT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_sp_info (
  id INT PRIMARY KEY,
  sp_name VARCHAR(255),
  eid INT,
  status INT DEFAULT 1,
  keyword_group_id VARCHAR(255),
  noProfit INT DEFAULT 0,
  acct_type VARCHAR(8),
  test_billing VARCHAR(8),
  sub_account_billing_mode VARCHAR(16),
  sp_saler VARCHAR(128),
  agreement_number VARCHAR(64),
  selfUseFlag VARCHAR(8),
  sms_acct_type VARCHAR(8),
  sp_type VARCHAR(16),
  billing_type INT,
  is_api_billing INT,
  commission_price DECIMAL(18,4),
  province VARCHAR(64),
  provinceNetPrice DECIMAL(18,4),
  pro_group_price_id VARCHAR(32),
  sign_gid VARCHAR(255),
  createtime DATETIME DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_sp_money (
  id INT AUTO_INCREMENT PRIMARY KEY,
  spid VARCHAR(32),
  billing_account_id VARCHAR(64)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_sp_price (
  id INT AUTO_INCREMENT PRIMARY KEY,
  spid VARCHAR(32),
  price DECIMAL(18,4),
  provinceNetPrice DECIMAL(18,4),
  createtime DATE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_sp_province_summary (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  spid INT,
  channelid INT,
  stat_time DATE,
  province VARCHAR(64),
  otype VARCHAR(8),
  nettype TINYINT,
  submit_succ BIGINT DEFAULT 0,
  submit_fail BIGINT DEFAULT 0,
  arrive_succ BIGINT DEFAULT 0,
  arrive_fail BIGINT DEFAULT 0,
  today_arrive_succ BIGINT DEFAULT 0,
  today_arrive_fail BIGINT DEFAULT 0,
  sp_price DECIMAL(18,4),
  channel_price DECIMAL(18,4)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_sp_sign_group (
  ID INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128),
  `status` INT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_sp_sign_summary (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  channelid VARCHAR(32),
  sign VARCHAR(128),
  stat_time DATE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_sp_signture (
  id INT AUTO_INCREMENT PRIMARY KEY,
  sp_id VARCHAR(32),
  gid INT DEFAULT 0,
  signture VARCHAR(128),
  sp_sign_extend VARCHAR(32),
  fixed_extend INT,
  `domain` TEXT,
  phones TEXT,
  sms_template TEXT,
  status INT DEFAULT 1,
  create_time DATETIME DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_sp_special_config (
  id INT AUTO_INCREMENT PRIMARY KEY,
  sp_id VARCHAR(32),
  unknown VARCHAR(16),
  arrive VARCHAR(16),
  deduct_city VARCHAR(16),
  deduct_mdn VARCHAR(16),
  is_valid_mdn VARCHAR(16),
  deduct_flag INT DEFAULT 0,
  mobile VARCHAR(16),
  unicom VARCHAR(16),
  telecom VARCHAR(16),
  delay_second VARCHAR(16),
  start_num VARCHAR(16),
  start_cycle VARCHAR(16),
  null_mdn_flag VARCHAR(16),
  long_sms_success INT DEFAULT 0,
  nday VARCHAR(16),
  ntimes VARCHAR(16),
  keyword TEXT,
  no_keyword TEXT,
  is_null_mdn VARCHAR(16),
  deduct_black INT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_sp_summary (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  spid INT,
  stat_time DATE,
  succ BIGINT DEFAULT 0,
  fail BIGINT DEFAULT 0,
  allnumber BIGINT DEFAULT 0,
  arrive_succ BIGINT DEFAULT 0,
  arrive_fail BIGINT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_sp_user_info (
  id INT AUTO_INCREMENT PRIMARY KEY,
  sp_id INT,
  role_id INT DEFAULT 0,
  username VARCHAR(64),
  name VARCHAR(128)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_sp_user_summary (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  uid INT,
  stat_time DATE,
  arrive_succ BIGINT DEFAULT 0,
  today_arrive_succ BIGINT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_sp_write_off (
  id INT AUTO_INCREMENT PRIMARY KEY,
  sp_id INT,
  `month` VARCHAR(16),
  amount DECIMAL(20,5),
  sp_price DECIMAL(18,4),
  income DECIMAL(20,5),
  billing_type INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_system_config (
  id INT AUTO_INCREMENT PRIMARY KEY,
  config_key VARCHAR(128),
  `value` TEXT,
  descp VARCHAR(255),
  `group` INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_time_period_same_content_strategy (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128),
  start_time INT,
  end_time INT,
  config_time VARCHAR(32),
  config_value VARCHAR(255),
  strategy VARCHAR(255),
  state INT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_time_period_same_content_sp (
  strategy_id INT,
  sp_id VARCHAR(32)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_time_period_strategy (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128),
  start_time VARCHAR(16),
  end_time VARCHAR(16),
  config_value VARCHAR(255),
  strategy VARCHAR(255),
  alarm_mdn VARCHAR(512),
  alarm_email VARCHAR(512),
  alarm_type INT,
  alarm_content TEXT,
  state INT DEFAULT 0,
  create_time DATETIME DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_time_period_sp (
  strategy_id INT,
  sp_id VARCHAR(32)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_unknown_alarm_strategy (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128),
  unknown_count BIGINT DEFAULT 0,
  unknown_rate DECIMAL(10,2) DEFAULT 0,
  channel_id INT,
  alarm_content TEXT,
  alarm_type VARCHAR(32),
  status INT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_unknown_alarm_sp (
  id INT AUTO_INCREMENT PRIMARY KEY,
  strategy_id INT,
  sp_id VARCHAR(32)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_white_link_sp (
  id INT AUTO_INCREMENT PRIMARY KEY,
  sp_id VARCHAR(32),
  white_id INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_white_word_type (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128),
  `status` INT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_white_word_detail (
  id INT AUTO_INCREMENT PRIMARY KEY,
  `type` INT,
  content TEXT,
  `status` INT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sp_direct_channel_mapping (
  id INT AUTO_INCREMENT PRIMARY KEY,
  channel_id INT,
  spid VARCHAR(32),
  status INT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sp_history_price (
  id INT AUTO_INCREMENT PRIMARY KEY,
  spid VARCHAR(32),
  sp_price DECIMAL(18,4),
  old_price DECIMAL(18,4),
  otype VARCHAR(8),
  province VARCHAR(64),
  effecttime DATE,
  status INT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sp_null_mobile_check_summary (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  spId VARCHAR(32),
  success BIGINT DEFAULT 0,
  fail BIGINT DEFAULT 0,
  hitNum BIGINT DEFAULT 0,
  unHitNum BIGINT DEFAULT 0,
  monitorTime VARCHAR(8),
  summary_type INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sp_price (
  spid VARCHAR(32) PRIMARY KEY,
  unicom_price DECIMAL(18,4) DEFAULT 0,
  mobile_price DECIMAL(18,4) DEFAULT 0,
  telecom_price DECIMAL(18,4) DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sp_sign_details (
  id INT AUTO_INCREMENT PRIMARY KEY,
  sign VARCHAR(128),
  port_sp_name VARCHAR(255),
  port_sp_code VARCHAR(64),
  legal_person VARCHAR(64),
  card_type VARCHAR(32),
  card VARCHAR(64),
  app_name VARCHAR(128)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sp_sign_extend (
  id INT AUTO_INCREMENT PRIMARY KEY,
  callmdn VARCHAR(32),
  is_report INT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- No eid column here: SignExtendDAO selects see.* together with sp.eid.
CREATE TABLE sp_sign_extend_export (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  spid INT,
  channelid VARCHAR(32),
  callmdn VARCHAR(32),
  sign VARCHAR(128),
  createtime DATETIME DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE template_local (
  id INT AUTO_INCREMENT PRIMARY KEY,
  spid VARCHAR(32),
  content TEXT,
  sign VARCHAR(128),
  status INT DEFAULT 0,
  createtime DATETIME DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE template_remote (
  id INT AUTO_INCREMENT PRIMARY KEY,
  remote_templateid VARCHAR(128),
  channelid INT,
  local_template INT,
  status INT DEFAULT 0,
  createtime DATETIME DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE time_slot_send_monitor (
  id INT AUTO_INCREMENT PRIMARY KEY,
  config_name VARCHAR(128),
  delay_time INT DEFAULT 0,
  count_base INT DEFAULT 0,
  count_incr INT DEFAULT 0,
  count_rate INT DEFAULT 0,
  speed_base INT DEFAULT 0,
  speed_incr INT DEFAULT 0,
  speed_rate INT DEFAULT 0,
  alarm_type INT DEFAULT 0,
  alarm_content TEXT,
  alarm_sleep INT DEFAULT 0,
  alarm_phone VARCHAR(512),
  alarm_email VARCHAR(512),
  exclude_sp VARCHAR(1024),
  status INT DEFAULT 0,
  start_hour INT DEFAULT 0,
  end_hour INT DEFAULT 24,
  alarm_speed_content TEXT,
  create_time DATETIME DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE time_slot_send_monitor_sp (
  strategy_id INT,
  sp_id VARCHAR(32)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE tmp_delete_table (
  id INT AUTO_INCREMENT PRIMARY KEY,
  table_name VARCHAR(128),
  flag INT DEFAULT 1,
  delete_time DATETIME
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE upload_file_info (
  id INT AUTO_INCREMENT PRIMARY KEY,
  file_path VARCHAR(1024),
  data_file_path VARCHAR(1024),
  error_file VARCHAR(1024),
  status VARCHAR(255),
  otype INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE long_report (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  create_time DATETIME DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- MMS channel templates whose sign MmsSignHttpChannelSync fills in. content is the template id at the channel:
-- the channel's remote template id (template_remote.remote_templateid) below channel 5000, else template_local.id.
CREATE TABLE mms_sign_http_channel_template (
  id INT AUTO_INCREMENT PRIMARY KEY,
  channelid INT,
  content VARCHAR(128),
  sign VARCHAR(128),
  create_time DATETIME DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Phone pool numbers (PhonePoolSync, file loop_mdn/mdn).
CREATE TABLE sms_phone_pool (
  id INT AUTO_INCREMENT PRIMARY KEY,
  phone VARCHAR(32),
  gid VARCHAR(32),
  city VARCHAR(64),
  otype VARCHAR(8),
  channel_id VARCHAR(32)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Low-balance alarm per sp (RemainAlarm): alarm when sms_sp_charge.leftover_num <= alarm_num; status 1 = enabled.
CREATE TABLE sms_remain_alarm (
  id INT AUTO_INCREMENT PRIMARY KEY,
  sp_id VARCHAR(32),
  alarm_num INT DEFAULT 0,
  email VARCHAR(255),
  mdn VARCHAR(255),
  status INT DEFAULT 1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Sender mailboxes by type (RemainAlarmDAO.getAlertMail; MailUtils.sendEmailBySQl uses type 1).
CREATE TABLE sms_alert_mail (
  id INT AUTO_INCREMENT PRIMARY KEY,
  type INT,
  send_email VARCHAR(255),
  server_host VARCHAR(255),
  mail_password VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Ported numbers: carrier otype before and after the move (SmsRoutingNumberSync).
CREATE TABLE sms_routing_number (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  mdn VARCHAR(32),
  otype VARCHAR(8),
  new_otype VARCHAR(8),
  create_time DATETIME DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Failover of one sp's channel to another channel (SpChannelFaultIverSync, file fault_over_channel/sp_channel).
CREATE TABLE sms_sp_channel_fault_over (
  id INT AUTO_INCREMENT PRIMARY KEY,
  sp_id VARCHAR(32),
  channel_id VARCHAR(32),
  new_channel_id VARCHAR(32),
  create_time DATETIME DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Rate limits (TimesLimitSync); status 1 = enabled. limit_type 1: APP interface IP/SP limit, limit_key is the
-- Redis key; 2: IP limit (ip_sms JSON); 3: sp times limit (TimesLimit JSON).
CREATE TABLE sms_times_limit (
  id INT AUTO_INCREMENT PRIMARY KEY,
  limit_type INT,
  limit_key VARCHAR(255),
  limit_value VARCHAR(1024),
  status INT DEFAULT 1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- White list (WhiteObjectSync, file white/white_object); twin of sms_black_object.
CREATE TABLE sms_white_object (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  spID VARCHAR(32),
  mdn VARCHAR(32),
  create_time DATETIME DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Mobiles that receive the task/template audit alarms (AuditTaskAlarmDAO.getAllPhone).
CREATE TABLE sms_alarm_phone (
  id INT NOT NULL AUTO_INCREMENT,
  phone VARCHAR(32) NOT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Mailboxes for the audit alarm mails (AlarmLogDAO.getAlarmEmail).
CREATE TABLE sms_alarm_email (
  id INT NOT NULL AUTO_INCREMENT,
  server_host VARCHAR(128) NOT NULL,
  send_email VARCHAR(128) NOT NULL,
  receive_email VARCHAR(128) NOT NULL,
  mail_password VARCHAR(128) NOT NULL,
  subject VARCHAR(255) NOT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- API send tasks under audit (ApiAuditTaskAlarmDAO; columns as util/Test.java lists them, plus AUDIT_TIME).
-- STATUS: 0 awaiting audit, 1 approved, 2 rejected; sending moves a task on to another status.
CREATE TABLE sms_api_audit_task (
  ID BIGINT NOT NULL AUTO_INCREMENT,
  SP_ID INT,
  SN VARCHAR(64),
  CREATEID VARCHAR(64),
  TASK_TYPE INT,
  SEND_TYPE INT,
  OTYPE INT,
  STATUS INT NOT NULL DEFAULT 0,
  CONTENT TEXT,
  ALLNUMBER INT,
  TOTAL INT,
  MOBILEMDNS MEDIUMTEXT,
  UNICOMMDNS MEDIUMTEXT,
  TELCOMMDNS MEDIUMTEXT,
  MOBILENUMBER INT,
  UNICOMNUMBER INT,
  TELECOMNUMBER INT,
  EXTENDACCESSNUM VARCHAR(32),
  AUDIT_REASON VARCHAR(255),
  CREATETIME DATETIME,
  AUDIT_TIME DATETIME,
  PRIMARY KEY (ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Receipt status codes per channel (BackCodeDao; BackCodeSync loads them into the Redis hash of the same name).
CREATE TABLE channel_back_code_config (
  id INT NOT NULL AUTO_INCREMENT,
  pa_id INT NOT NULL,
  back_code VARCHAR(64) NOT NULL,
  code_type INT NOT NULL,
  send_time VARCHAR(32),
  resend_pa VARCHAR(255),
  null_error_code VARCHAR(64),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Sign to chatbot per channel (ChannelChatbotDAO), one table per file family.
CREATE TABLE sms_channel_sign_chatbot (
  id INT NOT NULL AUTO_INCREMENT,
  channelid INT NOT NULL,
  sign VARCHAR(64) NOT NULL,
  chatbot VARCHAR(255) NOT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE mms_channel_sign_chatbot (
  id INT NOT NULL AUTO_INCREMENT,
  channelid INT NOT NULL,
  sign VARCHAR(64) NOT NULL,
  chatbot VARCHAR(255) NOT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_channel_sign_telecom_unicom_chatbot (
  id INT NOT NULL AUTO_INCREMENT,
  channelid INT NOT NULL,
  sign VARCHAR(64) NOT NULL,
  chatbot VARCHAR(255) NOT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE mms_channel_sign_telecom_unicom_chatbot (
  id INT NOT NULL AUTO_INCREMENT,
  channelid INT NOT NULL,
  sign VARCHAR(64) NOT NULL,
  chatbot VARCHAR(255) NOT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- IP address types (IpTypeDAO, file ipType/ip_file).
CREATE TABLE sms_ip_type (
  id INT NOT NULL AUTO_INCREMENT,
  ip VARCHAR(64) NOT NULL,
  type VARCHAR(32) NOT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Number segments with region and operator (MdnNumberDao, file mdn_region/mdnRegionDy).
CREATE TABLE sms_mdn_number (
  id INT NOT NULL AUTO_INCREMENT,
  mdn_number VARCHAR(16) NOT NULL,
  province VARCHAR(32),
  city VARCHAR(32),
  otype INT,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
