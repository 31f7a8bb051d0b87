-- The sample web mart's tables in the workspace database: one schema per libref.
drop schema if exists wamart cascade;
drop schema if exists wacnfg cascade;
drop schema if exists waanly cascade;
create schema wamart;
create schema wacnfg;
create schema waanly;

create table wamart.domain_dim (domain_sk int primary key, domain_nm varchar(255), protocol_nm varchar(16), port_no int);
create table wamart.page_dim (page_sk int primary key, domain_sk int, page_url_txt varchar(1024), page_desc varchar(255), reachability_cd varchar(8));
create table wamart.profile_dim (profile_sk int primary key, profile_nm varchar(64), profile_desc varchar(255));
create table wamart.page_category (page_sk int, category_nm varchar(64));
create table wamart.session_fact (session_sk int primary key, session_dt date, profile_sk int,
  search_term_sk int default 0, search_engine_sk int default 0);
create table wamart.pageview_fact (session_sk int, seq_no int, page_sk int);
create table wamart.detail_fact (detail_sk int primary key, session_sk int, sequence_no int, page_sk int, previous_page_sk int,
  referrer_sk int, seconds_spent_on_page_cnt int, status_cd int);
create table wamart.referrer_dim (referrer_sk int primary key, referrer_txt varchar(1024));
create table wamart.search_term_dim (search_term_sk int primary key, search_term_txt varchar(255));
create table wamart.profile_x_session (session_sk int, profile_sk int);
create table wamart.link_fact (session_dt date, source_page_sk int, link_page_sk int, link_id varchar(64), click_cnt int);

create table wacnfg.page_md5 (page_md5 varbinary(16) primary key, page_sk int);
create table wacnfg.cnfg_wapath (id varchar(64) primary key, label varchar(1024), isactive int, topn int,
  min_sequence_length int, max_sequence_length int, min_page_num_n_session int, max_page_num_n_session int,
  profile_operator varchar(8), isentry int, isexit int, data_source varchar(32), support_style varchar(32),
  support_value varchar(32), count_style varchar(32));
create table wacnfg.cnfg_wapathinp (id varchar(64) primary key, pathid varchar(64), _name_ varchar(64), label varchar(1024),
  url varchar(1024), url_search_type varchar(32), type varchar(32), page_sk int);
create table wacnfg.cnfg_wapathpro (id varchar(64) primary key, pathid varchar(64), profile_sk int);
create table wacnfg.cnfg_wafunnel (id varchar(64) primary key, label varchar(1024), prospects_label varchar(1024),
  nonprospects_label varchar(1024), srcdata varchar(32), enable int, isactive int, isdeleted int, graph_number int,
  date_retention int, profile_operator varchar(8));
create table wacnfg.cnfg_wafuninp (id varchar(64) primary key, funnelid varchar(64), _name_ varchar(64), _label_ varchar(1024),
  label varchar(1024), page_sk int, isadjacent int, levelsequence int);
create table wacnfg.cnfg_wafunpro (id varchar(64) primary key, funnelid varchar(64), profile_sk int);
create table wacnfg.cnfg_wains (id varchar(64) primary key, label varchar(1024), enable int, graph_number int, time_interval varchar(16));
create table wacnfg.cnfg_wainsinp (id varchar(64) primary key, insightid varchar(64), _name_ varchar(64), _label_ varchar(1024),
  role varchar(16), business_dir varchar(16));
create table wacnfg.cnfg_wamon (id varchar(64) primary key, label varchar(1024), enable int, graph_number int, time_interval varchar(16));
create table wacnfg.cnfg_wamoninp (id varchar(64) primary key, monitorid varchar(64), _name_ varchar(64), _label_ varchar(1024),
  business_dir varchar(16), goal_start_date varchar(16), goal_comp_date varchar(16), goal_value double);
create table wacnfg.cnfg_metrics (id varchar(32) primary key, name varchar(32), label varchar(255), locale varchar(16));

create table waanly.anly_day_metrics (session_dt date primary key, visits int, page_views int, orders int, revenue double);

insert into wamart.domain_dim values (1, 'www.example.com', 'http', null);
insert into wamart.page_dim values
  (1, 1, '/index.html', 'Home', '1'),
  (2, 1, '/products.html', 'Products', '1'),
  (3, 1, '/cart.html', 'Cart', '1'),
  (4, 1, '/checkout.html', 'Checkout', '1'),
  (5, 1, '/thanks.html', 'Thank you', '1');
insert into wamart.profile_dim values (1, 'new', 'New visitors'), (2, 'returning', 'Returning visitors');
-- page_md5 holds md5(lower(path?query) || domain_sk)
insert into wacnfg.page_md5 values
  (X'9140270F9F74920B5C67E4B282A3812A', 1),
  (X'B81B09892784AC685085A1C10332D989', 2),
  (X'89C4F961F005EFE1DADFE0AE5B10ABAD', 3),
  (X'6ABEBF808C61CCE9263E6484F7322219', 4),
  (X'458C80EA21CB950770030A54B404B01A', 5);
insert into wamart.session_fact (session_sk, session_dt, profile_sk) values
  (1, '2024-01-01', 1), (2, '2024-01-01', 2), (3, '2024-01-02', 1), (4, '2024-01-02', 2),
  (5, '2024-01-03', 1), (6, '2024-01-03', 2), (7, '2024-01-04', 1), (8, '2024-01-05', 2);
insert into wamart.pageview_fact values
  (1, 1, 1), (1, 2, 2), (1, 3, 3), (1, 4, 4), (1, 5, 5),
  (2, 1, 1), (2, 2, 2), (2, 3, 1),
  (3, 1, 1), (3, 2, 2), (3, 3, 3),
  (4, 1, 2), (4, 2, 3), (4, 3, 4), (4, 4, 5),
  (5, 1, 1), (5, 2, 3), (5, 3, 4),
  (6, 1, 1), (6, 2, 2), (6, 3, 3), (6, 4, 4), (6, 5, 5),
  (7, 1, 1), (7, 2, 2),
  (8, 1, 2), (8, 2, 3);
insert into wacnfg.cnfg_metrics values
  ('m1', 'VISITS', 'Visits', ''), ('m2', 'PAGE_VIEWS', 'Page%20views', ''), ('m3', 'ORDERS', 'Orders', ''),
  ('m4', 'REVENUE', 'Revenue', ''), ('m5', 'VISITS', 'Besuche', 'de');
insert into waanly.anly_day_metrics values
  ('2024-01-01', 120, 410, 6, 310.5),
  ('2024-01-02', 135, 455, 8, 402.0),
  ('2024-01-03', 128, 430, 7, 366.25),
  ('2024-01-04', 142, 470, 9, 455.0),
  ('2024-01-05', 150, 498, 10, 520.75);
-- The page views in detail: the first of a session came from its referrer, each view after it from the
-- page before; sessions 1 to 5 came from a search engine with a search term.
update wamart.session_fact set search_term_sk = 1 + mod(session_sk, 2), search_engine_sk = 1 where session_sk <= 5;
insert into wamart.search_term_dim values (0, ''), (1, 'running shoes'), (2, 'rain boots');
insert into wamart.referrer_dim values (0, ''), (1, 'http://search.example/?q=shoes'), (2, 'http://news.example/shoes');
insert into wamart.detail_fact
select row_number() over (order by session_sk, seq_no), session_sk, seq_no, page_sk,
  coalesce(lag(page_sk) over (partition by session_sk order by seq_no), 0),
  case when seq_no > 1 then 0 when session_sk <= 5 then 1 else 2 end, 20 + 10 * seq_no, 200
from wamart.pageview_fact;
insert into wamart.profile_x_session select session_sk, profile_sk from wamart.session_fact;
-- A second site, served on this machine (its port set where it runs), and the clicks on its links.
insert into wamart.domain_dim values (2, '127.0.0.1', 'http', 8000);
insert into wamart.page_dim values
  (6, 2, '/index.html', 'Site home', '1'),
  (7, 2, '/products.html', 'Site products', '1'),
  (8, 2, '/cart.html', 'Site cart', '1'),
  (9, 2, '/help.html', 'Site help', '1');
insert into wacnfg.page_md5 values
  (X'687AE5F488AD9D928C840CE21C95C017', 6),
  (X'94408BF1FE2773060BAEC65F1E58231C', 7),
  (X'8E5C964CFC0677593ED58768F9F3CFF6', 8),
  (X'0954EA3C80E82944A2CE226FFEC2B47D', 9);
insert into wamart.link_fact values
  ('2024-01-01', 6, 7, null, 30), ('2024-01-02', 6, 7, null, 10), ('2024-01-01', 6, 8, null, 10),
  ('2024-01-02', 6, 9, 'helplink', 5), ('2024-01-01', 7, 8, null, 20), ('2024-01-02', 7, 6, null, 4),
  ('2024-01-03', 8, 6, null, 3), ('2024-02-01', 6, 7, null, 99);
